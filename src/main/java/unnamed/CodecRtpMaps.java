package unnamed;

/**
 * RTP map names of the codecs.
 */
public final class CodecRtpMaps {

    /**
     * Speex Narrowband
     */
    public static final String SPEEX_NB = "speex/8000/1";

    /** Speex Wideband */
    public static final String SPEEX_WB = "speex/16000/1";

    /** Speex Ultra-wideband */
    public static final String SPEEX_SWB = "speex/32000/1";

    /** GSM */
    public static final String GSM = "GSM/8000/1";

    /** Pulse Code Modulation (PCM) of voice frequencies (G.711), USA */
    public static final String PCMU = "PCMU/8000/1";

    /** Pulse Code Modulation (PCM) of voice frequencies (G.711), Europe */
    public static final String PCMA = "PCMA/8000/1";

    /**
     * ITU-T Recommendation G.722
     */
    public static final String G722 = "G722/16000/1";

    /**
     * iSAC audio (WB)
     */
    public static final String ISAC = "ISAC/16000/1";

    /**
     * Internet Low Bitrate Codec (iLBC)
     */
    public static final String ILBC = "ILBC/8000/1";

    /** OPUS Interactive Audio Codec */
    public static final String OPUS = "opus/48000/2";

    /** AAC */
    public static final String AAC = "mpeg4-generic/48000/1";

    /**
     * ITU-T Recommendation G.722.1, 16 kHz
     */
    public static final String G7221_16K = "G7221/16000/1";

    /**
     * ITU-T Recommendation G.722.1, 32 kHz
     */
    public static final String G7221_32K = "G7221/32000/1";

    /** Codec2 */
    public static final String CODEC2 = "CODEC2/8000/1";

    /** Linear PCM, mono, non compressed */
    public static final String L16_MONO = "L16/44100/1";

    /** Linear PCM, stereo, non compressed */
    public static final String L16_STEREO = "L16/44100/2";

    /** H.264 with payload type 97 */
    public static final String H264 = "H264/97";
}
