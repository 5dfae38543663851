/*
 * Mutable set of six audio processing switches that is compared by value. Both equals and hashCode
 * read every flag, so two option sets with the same switches match, including as hash keys.
 */
package unnamed;

public final class AudioProcessingOptions {

    public boolean echoCancellation = false;
    public boolean noiseSuppression = false;
    public boolean automaticGainControl = false;

    /**
     * Voice activity detection and the high-pass filter start on; the other four switches start
     * off.
     */
    public boolean voiceActivityDetection = true;

    public boolean highPassFilter = true;
    public boolean typingDetection = false;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioProcessingOptions that = (AudioProcessingOptions) o;
        if (echoCancellation != that.echoCancellation) return false;
        if (noiseSuppression != that.noiseSuppression) return false;
        if (automaticGainControl != that.automaticGainControl) return false;
        if (voiceActivityDetection != that.voiceActivityDetection) return false;
        if (highPassFilter != that.highPassFilter) return false;
        return typingDetection == that.typingDetection;
    }

    @Override
    public int hashCode() {
        // Each flag adds 0 or 1 to a base-31 polynomial, in field order. With the defaults the
        // running value goes 0, 0, 0, 1, 32, 992.
        int result = (echoCancellation ? 1 : 0);
        result = 31 * result + (noiseSuppression ? 1 : 0);
        result = 31 * result + (automaticGainControl ? 1 : 0);
        result = 31 * result + (voiceActivityDetection ? 1 : 0);
        result = 31 * result + (highPassFilter ? 1 : 0);
        result = 31 * result + (typingDetection ? 1 : 0);
        return result;
    }
}
