/*
 * Stand-in for a phone's equalizer effect, which Robolectric's Equalizer lacks (a level range of
 * [0, 0], centre frequencies of 0 Hz and no presets). It answers as a phone does: five bands
 * (60 Hz, 230 Hz, 910 Hz, 3.6 kHz, 14 kHz), levels from -15 to +15 dB, and three named presets whose
 * band levels usePreset applies to the bands. Band levels and the rest are kept by Robolectric's
 * shadow AudioEffect. Registered for every run under the host in robolectric.properties.
 */
package stubs;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class EqualizerStub extends ShadowEqualizer {

    /** Centre frequencies in milliHertz, as Equalizer.getCenterFreq gives them. */
    private static final int[] CENTRES = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};
    private static final short MIN_LEVEL = -1500, MAX_LEVEL = 1500;
    private static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
    /** Each preset's band levels in millibels. */
    private static final short[][] PRESET_LEVELS = {
        {0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500}};

    // The effect's parameter numbers (Equalizer's PARAM_* values).
    private static final int NUM_BANDS = 0, LEVEL_RANGE = 1, BAND_LEVEL = 2, CENTER_FREQ = 3,
        CURRENT_PRESET = 6, NUM_PRESETS = 7, PRESET_NAME = 8;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int index = key.limit() >= 8 ? key.getInt(4) : 0;
        switch (key.getInt(0)) {
            case NUM_BANDS: return value(AudioEffect.shortToByteArray((short) CENTRES.length));
            case LEVEL_RANGE: return value(AudioEffect.concatArrays(
                AudioEffect.shortToByteArray(MIN_LEVEL), AudioEffect.shortToByteArray(MAX_LEVEL)));
            case BAND_LEVEL: return value(AudioEffect.shortToByteArray((short) 0));
            case CENTER_FREQ: return value(AudioEffect.intToByteArray(CENTRES[index]));
            case NUM_PRESETS: return value(AudioEffect.shortToByteArray((short) PRESETS.length));
            case PRESET_NAME: return value((PRESETS[index] + "\0").getBytes(StandardCharsets.ISO_8859_1));
            default: return super.getDefaultParameter(parameter);
        }
    }

    /** Keeps the value; a preset chosen sets each band to the preset's level. */
    @Implementation
    @Override
    protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        int status = super.native_setParameter(paramSize, param, valueSize, value);
        if (status == 0 && ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == CURRENT_PRESET) {
            short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            for (int band = 0; band < CENTRES.length; band++) {
                byte[] key = AudioEffect.concatArrays(AudioEffect.intToByteArray(BAND_LEVEL), AudioEffect.intToByteArray(band));
                super.native_setParameter(key.length, key, 2, AudioEffect.shortToByteArray(PRESET_LEVELS[preset][band]));
            }
        }
        return status;
    }

    private static Optional<ByteBuffer> value(byte[] bytes) {
        return Optional.of(ByteBuffer.wrap(bytes).asReadOnlyBuffer());
    }
}
