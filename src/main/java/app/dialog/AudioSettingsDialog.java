/*
 * Lets the user pick channel count, sample rate and bit rate from three radio groups, starting
 * from the values passed in. The constructor turns each value into the position of a radio button.
 * The listeners keep the three int fields in step with the checked buttons, and onConfirm reports
 * them through AudioSettingsListener. getResult gives null, so only the listener carries the
 * settings.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.liuyun.record.R;

public class AudioSettingsDialog extends BaseDialog {

    /**
     * Current choices, updated live by the radio listeners; the *Index fields are used only to
     * check the initial buttons.
     */
    public int channels;
    public int bitRate;
    public int sampleRate;
    public int channelIndex;
    public int bitRateIndex;
    public int sampleRateIndex;

    public AudioSettingsListener listener;

    public AudioSettingsDialog(Activity context, int sampleRate,
                               int bitRate, int channels) {
        super(context);
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.channels = channels;
        // Each index is used as a child position in the matching radio group, so array order must
        // follow button order; for example, 22050 gives index 3, the fourth button.
        sampleRateIndex = indexOf(new int[]{48000, 44100, 32000, 22050, 16000,
                11025, 8000}, sampleRate);
        bitRateIndex = indexOf(new int[]{320, 256, 192, 128, 96, 64}, bitRate);
        channelIndex = indexOf(new int[]{1, 2}, channels);
    }

    /**
     * Returns 0 when the value is absent. An unlisted rate such as 24000 checks the first button,
     * 48000, while sampleRate stays 24000 until the user picks another.
     */
    public final int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View createContentView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_more_setting, null);
        //声道
        RadioGroup channelRadioGroup = view.findViewById(R.id.channelRadioGroup);
        //采样率
        RadioGroup samplingRadioGroup = view.findViewById(R.id.samplingRadioGroup);
        //比特率
        RadioGroup bitRateRadioGroup = view.findViewById(R.id.bitRateRadioGroup);

        ((RadioButton) samplingRadioGroup.getChildAt(sampleRateIndex)).setChecked(true);
        ((RadioButton) bitRateRadioGroup.getChildAt(bitRateIndex)).setChecked(true);
        ((RadioButton) channelRadioGroup.getChildAt(channelIndex)).setChecked(true);

        // The listeners are attached after the initial buttons are checked, so that checking does
        // not rewrite the fields.
        channelRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            // Cases match checked button ids; an id not listed leaves the value unchanged.
            switch (i) {
                case R.id.radio_mono:
                    channels = 1;
                    break;
                case R.id.radio_stereo:
                    channels = 2;
                    break;
            }
        });
        samplingRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.radio_8000:
                    sampleRate = 8000;
                    break;
                case R.id.radio_11025:
                    sampleRate = 11025;
                    break;
                case R.id.radio_16000:
                    sampleRate = 16000;
                    break;
                case R.id.radio_22050:
                    sampleRate = 22050;
                    break;
                case R.id.radio_32000:
                    sampleRate = 32000;
                    break;
                case R.id.radio_44100:
                    sampleRate = 44100;
                    break;
                case R.id.radio_48000:
                    sampleRate = 48000;
                    break;

            }
        });
        // bitRate stores the plain number on the button, 64 to 320, in the same unit the
        // constructor received.
        bitRateRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.radio_64:
                    bitRate = 64;
                    break;
                case R.id.radio_96:
                    bitRate = 96;
                    break;
                case R.id.radio_128:
                    bitRate = 128;
                    break;
                case R.id.radio_192:
                    bitRate = 192;
                    break;
                case R.id.radio_256:
                    bitRate = 256;
                    break;
                case R.id.radio_320:
                    bitRate = 320;
                    break;

            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public CharSequence getMessage() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public void onConfirm() {
        // super.onConfirm first passes the null result to any Callback. The listener then gets the
        // real settings in the order channels, sampleRate, bitRate.
        super.onConfirm();
        if (listener != null) {
            listener.onSettingsChanged(channels, sampleRate, bitRate);
        }
    }

    /**
     * Called only on confirm, never on cancel.
     */
    public interface AudioSettingsListener {
        void onSettingsChanged(int channels, int sampleRate, int bitRate);
    }
}
