/*
 * Uploads a message's attachment to the configured file-sharing URL and stores the outcome.
 * uploadAttachment first inserts or updates the message according to the UploadAction, then sends
 * the file and posts throttled progress events. When a URL comes back, it renames the local file
 * after the URL's last segment, sets FINISH_UPLOAD and a PENDING delivery state, and persists the
 * message and the attachment. Failures become FILE_NOT_EXISTS or ERROR_UPLOAD. onPostExecute posts
 * the result event and releases the UPLOAD_FILE app mode.
 */
package unnamed;

import android.content.Context;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.FileTransferUpdateEvent;
import com.bribevik.xmpp.events.XmppResultFileUploadEvent;

import java.io.File;

import net.vtr.softphone.R;

/**
 * Async task for uploading attachment (file, image or audio) to server.
 */
public final class FileUploadTask extends EventAsyncTask<Void, Void, Boolean>
{
	final private ChatMessage3 message;
	/**
	 * One of the UploadAction constants; any other value skips both setup branches.
	 */
	final private int action;

	@Override
	protected final Boolean doInBackground(Void... params)
	{
		return uploadAttachment();
	}

	@Override
	public final void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		EventBus.getDefault().post(new XmppResultFileUploadEvent(result, message).from(this));
		AppModeManager.getInstance().release(AppModeManager.AppMode.UPLOAD_FILE);
	}

	public FileUploadTask(ChatMessage3 message, int action)
	{
		if (message == null)
		{
			throw new NullPointerException("Cannot upload image whose event is null!");
		}

		this.message = message;
		this.action = action;
	}

	/**
	 * Upload an attachment.
	 *
	 * @return True if successful.
	 */
	private Boolean uploadAttachment()
	{
		Context context = MainApplication.getInstance();

		try
		{
			message.attachment.uploadState = ChatAttachment.TransferState.UPLOADING;

			switch (action)
			{
				// CREATE reuses messageId and fileId, setting both to the file name, and then
				// stores and notifies through the message manager.
				case UploadAction.CREATE:
					message.messageId = message.attachment.getFileName();
					message.attachment.fileId = message.attachment.getFileName();
					MessageManager.insertMessageAndNotify(context, message, true);
					break;

				case UploadAction.UPDATE:
					// The UPDATE branch writes the UPLOADING state to AttachmentStore at once.
					int rowsUpdated = AttachmentStore.updateAttachment(context, message.messageId, message.attachment);
					Logger.logError(this, "update attachment rows: %d", rowsUpdated);
					MessageManager.postMessageOverviewQuery(this);
					break;
			}

			File file = FileUtils.getFileIfEnabled(message.attachment.path);
			// A missing file, like any other NullPointerException in this block, is caught below
			// and stored as FILE_NOT_EXISTS.
			if (!FileUtils.exists(file)) throw new NullPointerException();

			String uploadUrl = AppConfig.getInstance().getStringById(R.string.url_filesharing);
			String uploadAuthUsername = context.getString(R.string.filesharing_auth_user);
			String uploadAuthPassword = context.getString(R.string.filesharing_auth_pass);

			Logger.logInfo(this, "BEGIN UPLOAD - Upload URL: %s, File Size: %.4fMB", uploadUrl, (double) file.length() / (1024.0 * 1024.0));
			ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener()
			{
				private int lastPercent = 0;
				private long lastTime = 0;

				@Override
				public final void onProgress(long send, long all)
				{
					// Same throttle as for downloads: an event goes out only when the percent
					// rises and more than 30 ms have passed, e.g. 300 of 1200 bytes gives 25.
					final int percent = Math.round(send * 100 / all);
					if (lastPercent < percent && System.currentTimeMillis() - lastTime > 30)
					{
						lastTime = System.currentTimeMillis();
						lastPercent = percent;
						EventBus.getDefault().post(new FileTransferUpdateEvent(message.messageId, lastPercent).from(FileUploadTask.this));
					}
				}
			};

			String url = HttpTransfer.uploadFile(uploadUrl, message.attachment.mimeType, file, uploadAuthUsername, uploadAuthPassword, progressListener);
			Logger.logInfo(this, "END UPLOAD");

			// When the task is cancelled or no URL comes back, nothing more is stored and the
			// method still returns true.
			if (!isCancelled())
			{
				if (ValueChecks.hasText(url))
				{
					// For a URL ending in /abc123 and a file photo.jpg, this gives abc123.jpg in
					// the same folder, when getFileExtension yields jpg.
					File toFile = new File(file.getParent() + File.separator + lastPathSegment(url) + "." + FileUtils.getFileExtension(file));

					// Try renaming the uploaded file and reference the new path otherwise continue.
					if (file.renameTo(toFile))
					{
						message.attachment.path = toFile.getAbsolutePath();
					}

					message.attachment.uploadState = ChatAttachment.TransferState.FINISH_UPLOAD;
					message.attachment.url = url;
					message.deliveryState = ChatMessage3.MessageState.PENDING;
					MessageManager.updateMessage(context, message.messageId, message);
					AttachmentStore.updateAttachment(context, message.messageId, message.attachment);
				}
			}

			return true;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			message.attachment.uploadState = ChatAttachment.TransferState.FILE_NOT_EXISTS;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			message.attachment.uploadState = ChatAttachment.TransferState.ERROR_UPLOAD;
		}

		// Both failure states are persisted here before false is returned.
		AttachmentStore.updateAttachment(context, message.messageId, message.attachment);
		Logger.logError(this, "Error uploading attachment: %s", message.attachment.uploadState);

		return false;
	}

	private static String lastPathSegment(String path)
	{
		// With no slash, lastIndexOf gives -1, so the whole string is returned.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * Action codes passed to the constructor; the private constructor keeps this holder from being
	 * instantiated.
	 */
	final public static class UploadAction
	{
		public static final int CREATE = 1;
		public static final int UPDATE = 2;

		private UploadAction()
		{
		}
	}
}
