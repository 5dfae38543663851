/*
 * Downloads a chat message's attachment to its local path, records each transfer state in
 * AttachmentStore and asks MessageManager for an overview refresh. downloadAttachment marks the
 * attachment DOWNLOADING and tries downloadFile up to three times. It then judges the outcome by
 * whether the file exists, setting FINISH_DOWNLOAD (with a probed duration for audio) or
 * ERROR_DOWNLOAD. downloadFile streams the HTTP body into the file and posts throttled percent
 * events.
 */
package unnamed;

import android.content.Context;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.FileTransferUpdateEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.vtr.softphone.R;

/**
 * Async task to download file, audio or image as an attachment.
 */
final public class FileDownloadTask extends EventAsyncTask<Void, Void, Boolean>
{
	final private ChatMessage3 message;

	@Override
	protected final Boolean doInBackground(Void... params)
	{
		return downloadAttachment();
	}

	@Override
	public final void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		MessageManager.postMessageOverviewQuery(this);
	}

	public FileDownloadTask(ChatMessage3 message)
	{
		this.message = message;
	}

	/**
	 * Download the attachment.
	 *
	 * @return True if successful.
	 */
	private Boolean downloadAttachment()
	{
		Context context = MainApplication.getInstance();
		if (context == null)
		{
			Logger.logError(this, "Cancel because Context is null!");
			return false;
		}

		try
		{
			message.attachment.uploadState = ChatAttachment.TransferState.DOWNLOADING;
			int rowsUpdated = AttachmentStore.updateAttachment(context, message.messageId, message.attachment);
			// The state is stored and announced before any network work, so listeners see
			// DOWNLOADING at once.
			MessageManager.postMessageOverviewQuery(this);

			if (FileStorage.getInstance().ready && ValueChecks.hasText(message.attachment.path)
				&& ValueChecks.hasText(message.attachment.url))
			{
				// Try to download 3 times before failed.
				for (int i = 1; i <= 3; i++)
				{
					// downloadFile returns true on success, on an already present non-empty file
					// or on cancellation, and that ends the retries; false starts the next of at
					// most three attempts.
					if (!downloadFile(context, message.attachment.path, message.attachment.url)) continue;
					break;
				}

				// Success is judged by the file on disk, not by what the attempts returned.
				if (FileUtils.exists(message.attachment.path))
				{
					if (!isCancelled())
					{
						if (message.attachment.isAudio())
						{
							message.attachment.audioDuration = AudioController.probeDuration(message.attachment.path);
						}

						message.attachment.uploadState = ChatAttachment.TransferState.FINISH_DOWNLOAD;
						rowsUpdated = AttachmentStore.updateAttachment(context, message.messageId, message.attachment);
						Logger.logVerbose(this, "update attachment rows: %d", rowsUpdated);
						// True only when exactly one attachment row was updated.
						return rowsUpdated == 1;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A cancelled task writes no final state, so the stored state stays DOWNLOADING.
		if (!isCancelled())
		{
			message.attachment.uploadState = ChatAttachment.TransferState.ERROR_DOWNLOAD;
			final int rowsUpdated = AttachmentStore.updateAttachment(context, message.messageId, message.attachment);
			Logger.logError(this, "ERROR - update attachment rows: %d", rowsUpdated);
		}

		return false;
	}

	private boolean downloadFile(Context context, String filePath, String downloadUrl)
	{
		File partialFile = null;
		try
		{
			final String downloadAuthUsername = context.getString(R.string.filesharing_auth_user);
			final String downloadAuthPassword = context.getString(R.string.filesharing_auth_pass);

			File file = new File(filePath);

			// A missing or empty file is downloaded; a non-empty file is kept as it is and counts
			// as success.
			if (!file.exists() || file.length() <= 0)
			{
				Logger.logInfo(this, "download url: %s, download file path: %s", downloadUrl, filePath);

				InputStream ins = HttpTransfer.downloadFile(downloadUrl, downloadAuthUsername, downloadAuthPassword,
					new ProgressRequestBody.ProgressListener()
					{
						private int lastPercent = 0;
						private long lastTime = 0;

						@Override
						public final void onProgress(long recv, long all)
						{
							final int percent = Math.round(recv * 100 / all);
							// An event is posted only when the percent rises and more than 30 ms
							// have passed since the last one; e.g. recv 512 of all 2048 gives 25.
							if (lastPercent < percent && System.currentTimeMillis() - lastTime > 30)
							{
								lastTime = System.currentTimeMillis();
								lastPercent = percent;
								EventBus.getDefault().post(new FileTransferUpdateEvent(message.messageId, lastPercent).from(FileDownloadTask.this));
							}
						}
					}
				);

				BufferedInputStream bins = new BufferedInputStream(ins);
				// Set before the output stream opens, so a failure while writing makes the catch
				// delete the partial file.
				partialFile = file;
				FileOutputStream fos = new FileOutputStream(file);
				int len;
				byte[] buf = new byte[1024];
				int readSize = 0;

				while ((len = bins.read(buf)) != -1)
				{
					fos.write(buf, 0, len);
					readSize += len;
					if (isCancelled()) break;
				}

				fos.close();
				ins.close();
				bins.close();
				// Cleared once the streams are closed, so the catch no longer deletes the file.
				partialFile = null;

				// A cancelled download returns true so that no retry follows. The possibly
				// incomplete file is removed first.
				if (isCancelled()) file.delete();
				// When zero bytes were read and the task was not cancelled, the result is false,
				// which starts another attempt.
				if (readSize > 0 || isCancelled())
				{
					return true;
				}
			}
			else
			{
				Logger.logInfo(this, "File attempted to download already exists, file path: %s, file size: %.4fMB, download url: %s", filePath, (double) file.length() / (1024.0 * 1024.0), downloadUrl);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (partialFile != null) partialFile.delete();
		}

		return false;
	}
}
