/*
 * Tests the picture-to-text screen end to end under Robolectric. Each test opens CropActivity,
 * which asks for a gallery pick at once. The test answers that pick with a file URI through
 * receiveResult and then presses the scan button. In the main case a PNG with known text is drawn,
 * the test waits for the activity start that carries the recognised text, and it opens
 * TextToVoiceActivity with that intent. The other two cases cover data that decodes to no bitmap
 * and a cancelled pick.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.jobs.TextToVoiceJobsTest.click;
import static com.galvania.tecordtotext.jobs.TextToVoiceJobsTest.idle;
import static com.galvania.tecordtotext.jobs.TextToVoiceJobsTest.text;
import static com.galvania.tecordtotext.jobs.TextToVoiceJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.ui.activity.CropActivity;
import com.galvania.tecordtotext.ui.activity.TextToVoiceActivity;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** Picture to text (J20): pick, crop, recognise, then the text opens in text to speech. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class PictureTextJobsTest {
    /**
     * JUnit's TemporaryFolder gives each test its own folder and deletes it afterwards, so the PNG
     * files never outlive a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    /** Opens the screen as Tools does; returns the gallery request it makes at once. */
    static IntentForResult gallery(Activity crop) {
        // This consumes the request CropActivity made during setup(), so call it once per screen,
        // before receiveResult; its intent is the key receiveResult answers.
        IntentForResult req = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, req.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, req.intent.getData());
        return req;
    }

    @Test
    public void pickedPictureIsRecognisedAndOpensTextToSpeech() throws Exception {
        File png = tmp.newFile("line.png");
        // Draws a 600x120 white picture with 40 pt black sans-serif text on a baseline at y=75, so
        // the recogniser gets one high-contrast line.
        BufferedImage img = new BufferedImage(600, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.drawString("HELLO WORLD 2024", 20, 75);
        g.dispose();
        ImageIO.write(img, "png", png);

        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        IntentForResult req = gallery(crop);
        // Answers the pending pick as the gallery would, with the PNG's file URI as the result
        // data.
        shadowOf(crop).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picked picture is handled before the scan button is pressed.
        idle();
        click(crop.findViewById(R.id.btn));
        // The scan dialog must already be up when the click returns, before recognition has
        // finished.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A one-slot array lets the lambda keep the intent it finds. getNextStartedActivity
        // removes each intent it returns, so the first one with a component is kept instead of
        // being read again; intents without a component are skipped.
        Intent[] next = new Intent[1];
        until(() -> {
            Intent i = shadowOf(crop).getNextStartedActivity();
            if (i != null && i.getComponent() != null) next[0] = i;
            return next[0] != null;
        });
        // The scan dialog is closed before the next screen is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(TextToVoiceActivity.class.getName(), next[0].getComponent().getClassName());
        // The recognised line is expected to end with a tab character.
        assertEquals("HELLO WORLD 2024\t", next[0].getStringExtra(TextToVoiceActivity.PIC_TEXT));
        // The first scan writes the cropped picture into the cache's imgCache folder, and the
        // first entry listed there is taken as that file.
        File jpg = new File(crop.getCacheDir(), "imgCache").listFiles()[0];
        long once = jpg.length();
        // A second click rewrites the same file, so its length must equal the first, and nothing
        // is appended.
        click(crop.findViewById(R.id.btn));
        assertEquals("a second scan writes the crop afresh", once, jpg.length());
        // The test waits for the second scan's dialog to close, so no work is still running when
        // the test ends.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());

        TextToVoiceActivity tts = Robolectric.buildActivity(TextToVoiceActivity.class, next[0]).setup().get();
        assertEquals("HELLO WORLD 2024\t", text(tts.getWindow().getDecorView(), R.id.body));
        // The count is the length of the text including the tab: "HELLO"(5) + space + "WORLD"(5) +
        // space + "2024"(4) + tab = 17.
        assertEquals("17", text(tts.getWindow().getDecorView(), R.id.textNum));
    }

    @Test
    public void anUnreadablePictureLeavesNoScanDialogUp() throws Exception {
        File bad = tmp.newFile("bad.png");
        Files.write(bad.toPath(), "not a picture".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: such data decodes to no bitmap
        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        shadowOf(crop).receiveResult(gallery(crop).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        idle();
        click(crop.findViewById(R.id.btn));
        // Passes both when no dialog was ever created and when one was shown and then closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nothingPickedClosesTheScreen() {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        // A cancelled pick carries no data intent.
        shadowOf(crop).receiveResult(gallery(crop).intent, Activity.RESULT_CANCELED, null);
        assertTrue(crop.isFinishing());
    }
}
