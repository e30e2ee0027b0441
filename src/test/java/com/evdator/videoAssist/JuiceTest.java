package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evdator.videoAssist.relay.JuiceRelay;
import com.google.common.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JuiceTest {
    private JuiceRelay relay;
    /**
     * Latches true once MP1 has had audio, because the |= in the wait keeps it set across later
     * rounds.
     */
    private boolean mp1Audio;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the relay take any free port, which getPort then reports for the preference.
        relay = new JuiceRelay(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("juiceServer", "localhost:" + relay.getPort()).commit();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    /** Audio in MP2's mix-minus: with MP1 at level 0 and the mic silent, only AUX1 can put it there. */
    private static boolean aux1InProgram(AudioMixer mixer) {
        // A direct buffer in native byte order, one mixer buffer in size, reused for every read.
        ByteBuffer buffer = ByteBuffer.allocateDirect(mixer.bufferSize()).order(ByteOrder.nativeOrder());
        // Reads only whole buffers and checks every 16-bit sample; reading drains the mix-minus,
        // so a later call sees only newer audio.
        while (mixer.mp2_mix_minus_available_to_read() >= mixer.bufferSize()) {
            mixer.mp2_mix_minus_read(mixer.bufferSize(), buffer);
            for (int i = 0; i < mixer.bufferSize(); i += 2) if (buffer.getShort(i) != 0) return true;
        }
        return false;
    }

    /** Output juice sends the program to MP1 opened on this device's id; MP1's mix-minus comes back to AUX1. */
    @Test
    public void programReachesMp1AndTalkBackReachesAux1() throws Exception {
        ByteArrayOutputStream mp1Video = RtspTest.keepDecodedVideo();
        MainActivity activity = RtspTest.startOutput("juice");
        GLVideoRenderer renderer = MainActivityTest.renderer(activity);
        EventBus bus = (EventBus) MainActivityTest.field(activity, "eventBus");
        AudioMixer mixer = (AudioMixer) MainActivityTest.field(renderer, "audioMixer");
        // MP2 plays a tone (a 5 s wav of samples 1000) into the program; AUX1 is on at unity.
        ByteBuffer wav = ByteBuffer.allocate(44 + 480000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 480000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(480000);
        while (wav.hasRemaining()) wav.putShort((short) 1000);
        java.nio.file.Files.write(new File(new Preferences(activity).videoPath(), "tone.wav").toPath(), wav.array());
        bus.post(new Msg("test", Msg.MP2, Msg.OPEN, "tone"));
        bus.post(new Msg("test", Msg.MP2, Msg.LEVEL, 100L));
        bus.post(new Msg("test", Msg.MP2, Msg.PLAY));
        bus.post(new Msg("test", Msg.AUX1, Msg.LEVEL, 100L));
        bus.post(new Msg("test", Msg.AUX1, Msg.OPEN));

        // MP1 is opened only after the relay's registered map holds this device's id, so the id is
        // being served when the open arrives.
        MainActivityTest.waitFor(null, 20000, () -> ((Map<?, ?>) MainActivityTest.field(relay, "registered")).containsKey(Utils.id(activity)));
        bus.post(new Msg("test", Msg.MP1, Msg.OPEN, "juice://" + Utils.id(activity)));
        // The && chain short-circuits, so lamps, key frame and AUX1 are checked only once MP1 has
        // had audio.
        MainActivityTest.waitFor(null, 20000, () -> (mp1Audio |= mixer.mp1_available_to_read() > 0) && RtspTest.mp1Lamps(renderer)
                && RtspTest.hasKeyFrame(mp1Video) && aux1InProgram(mixer));
        // What MP1 decodes begins with a key frame with the SPS in front.
        assertEquals(7, mp1Video.toByteArray()[4] & 0x1f);
    }

    /** An id that nobody serves is reported in a snackbar. */
    @Test
    public void unknownIdIsReported() throws Exception {
        MainActivity activity = MainActivityTest.start("phone");
        GLVideoRenderer renderer = MainActivityTest.renderer(activity);
        // MP1's texture must exist before the open message, or there is nothing for it to act on.
        MainActivityTest.waitFor(null, 20000, () -> renderer.clip1Texture != null);
        ((EventBus) MainActivityTest.field(activity, "eventBus")).post(new Msg("test", Msg.MP1, Msg.OPEN, "juice://nobody"));
        MainActivityTest.waitFor(null, 20000, () -> {
            // The snackbar's text view is found by the Material library's id; the wait ends when
            // it shows "nobody not found".
            TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && text.getText().toString().equals("nobody not found");
        });
    }
}
