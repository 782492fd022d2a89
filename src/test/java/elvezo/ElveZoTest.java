/*
 * Tests ElveZo by running its start method on a fresh Stage before each test, then firing its
 * buttons by label and checking the effects, blends, transforms and angles it exposes as fields.
 * The toolkit starts once for the whole class, and each test gets its own app and stage through
 * the shared fields. All scene changes and most reads go through fx, which waits for the FX
 * thread. Buttons are found only among the root's direct children.
 */
package elvezo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.effect.Blend;
import javafx.scene.effect.ImageInput;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts ElveZo on a new Stage as launch does, and clicks its buttons by label.
 */
public class ElveZoTest {

    ElveZo app;
    Stage stage;

    @BeforeAll
    static void startToolkit() {
        // Without this, closing the last stage after a test would shut the FX runtime down, and
        // later tests' runLater calls would never run.
        Platform.setImplicitExit(false);
        // Platform.startup may be called only once per JVM, so it sits in BeforeAll; nothing needs
        // to run at startup, hence the empty runnable.
        Platform.startup(() -> { });
    }

    // Runs r on the FX thread; by the time it returns, what start or a click queued with
    // runLater has run too, because it was queued earlier.
    static void fx(Runnable r) throws Exception {
        // FutureTask.get rethrows anything r throws, including assertion errors, wrapped in
        // ExecutionException, so failures on the FX thread fail the calling test; a hang surfaces
        // as TimeoutException after 10 seconds.
        FutureTask<Void> task = new FutureTask<>(r, null);
        Platform.runLater(task);
        task.get(10, TimeUnit.SECONDS);
        FutureTask<Void> after = new FutureTask<>(() -> { }, null);
        Platform.runLater(after);
        after.get(10, TimeUnit.SECONDS);
    }

    @BeforeEach
    void startApp() throws Exception {
        fx(() -> {
            // A new app per test keeps modes, angles and effects from leaking between tests.
            app = new ElveZo();
            stage = new Stage();
            app.start(stage);
        });
    }

    @AfterEach
    void closeApp() throws Exception {
        fx(() -> stage.close());
    }

    /**
     * Returns the first matching child; trimming the text means padded labels still match.
     */
    Button button(String label) {
        for (Node n : stage.getScene().getRoot().getChildrenUnmodifiable()) {
            if (n instanceof Button && ((Button) n).getText().trim().equals(label)) {
                return (Button) n;
            }
        }
        // Tests call button without using its result, to assert that a label is shown; throwing
        // AssertionError makes a missing label fail like an assert.
        throw new AssertionError("no button labelled " + label);
    }

    void click(String label) throws Exception {
        Button b = button(label);
        fx(() -> b.fire());
    }

    /**
     * Counts direct children whose text contains "Clear" anywhere, so "Clear Effects" and "Clear
     * Image" both count.
     */
    long clearLabels() {
        return stage.getScene().getRoot().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Button && ((Button) n).getText().contains("Clear")).count();
    }

    void assertNoEffects() {
        assertNull(app.poly.getEffect());
        assertNull(app.triangle.getEffect());
    }

    // The timelines change the angles on the FX thread, so they are read there.
    double[] angles() throws Exception {
        // An array lets the lambda write the values back, since a captured local must be
        // effectively final.
        double[] a = new double[2];
        fx(() -> { a[0] = app.angleX.get(); a[1] = app.angleY.get(); });
        return a;
    }

    /**
     * Assumes the blend's top input is a PerspectiveTransform; any other input throws
     * ClassCastException.
     */
    static PerspectiveTransform warp(Blend blend) {
        return (PerspectiveTransform) blend.getTopInput();
    }

    @Test
    void startShowsWindowAndBuildsBlends() throws Exception {
        assertTrue(stage.isShowing());
        assertEquals("Blend Test!", stage.getTitle());
        for (String label : new String[]{"Start Rotation", "Set Effects", "Set Image", "Full Image", "Alt Config"}) {
            button(label);
        }
        assertSame(app.imageInput1, warp(app.blend1).getInput());
        assertSame(app.imageInput1, warp(app.blend2).getInput());
        assertNoEffects();
        // start closes the stream it reads n49.png from.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("n49.png"));
        }
    }

    @Test
    void rotationStartsAndStops() throws Exception {
        click("Start Rotation");
        button("Stop Rotation");
        // Gives the timelines 400 ms to move both angles away from zero.
        Thread.sleep(400);
        double[] moving = angles();
        assertNotEquals(0.0, moving[0]);
        assertNotEquals(0.0, moving[1]);

        click("Stop Rotation");
        button("Start Rotation");
        // Angles are sampled, then sampled again 300 ms later; equal samples show no timeline is
        // still changing them.
        double[] stopped = angles();
        Thread.sleep(300);
        assertArrayEquals(stopped, angles());
    }

    @Test
    void effectsSetAndClear() throws Exception {
        click("Set Effects");
        assertSame(app.blend1, app.poly.getEffect());
        assertSame(app.blend2, app.triangle.getEffect());
        click("Clear Effects");
        assertNoEffects();
    }

    @Test
    void setImageShowsTopLeftCrop() throws Exception {
        click("Set Image");
        assertSame(app.blend3, app.poly.getEffect());
        assertSame(app.blend3, app.triangle.getEffect());
        ImageInput crop = (ImageInput) app.blend3.getTopInput();
        // A 200 by 200 source shows the crop rather than the whole image.
        assertEquals(200, crop.getSource().getWidth());
        assertEquals(200, crop.getSource().getHeight());
        click("Clear Image");
        assertNoEffects();
    }

    @Test
    void fullImageShowsWholeImage() throws Exception {
        click("Full Image");
        assertSame(app.blend4, app.poly.getEffect());
        assertSame(app.blend4, app.triangle.getEffect());
        assertSame(app.imageInput1, app.blend4.getTopInput());
        click("Clear Image");
        assertNoEffects();
    }

    @Test
    void altConfigTiltsTriangleOntoSquareAndResetRestores() throws Exception {
        click("Alt Config");
        assertEquals(45, app.rotate.getAngle());
        assertEquals(Rotate.X_AXIS, app.rotate.getAxis());
        for (Polygon p : new Polygon[]{app.triangle, app.tback}) {
            assertTrue(p.getTransforms().contains(app.rotate));
            // Alt Config moves both triangles to 250,250; Reset Config must return them to
            // 500,450.
            assertEquals(250, p.getLayoutX());
            assertEquals(250, p.getLayoutY());
            assertEquals(Color.TRANSPARENT, p.getStroke());
        }
        click("Reset Config");
        for (Polygon p : new Polygon[]{app.triangle, app.tback}) {
            assertTrue(p.getTransforms().isEmpty());
            assertEquals(500, p.getLayoutX());
            assertEquals(450, p.getLayoutY());
            assertEquals(Color.GREEN, p.getStroke());
        }
        assertEquals(Color.GREEN, app.poly.getStroke());
    }

    @Test
    void triangleWarpNarrowsToApexWhileSquareFillsBounds() {
        Bounds t = app.triangle.getBoundsInLocal();
        PerspectiveTransform tw = warp(app.blend2);
        // With minX 100 and width 200 the centre is 200, so the top corners must be at 180 and 220
        // and the bottom corners at 100 and 300.
        double centre = t.getMinX() + t.getWidth() / 2;
        assertEquals(centre - t.getWidth() * 0.1, tw.getUlx(), 1e-9);
        assertEquals(centre + t.getWidth() * 0.1, tw.getUrx(), 1e-9);
        assertEquals(t.getMinX(), tw.getLlx(), 1e-9);
        assertEquals(t.getMaxX(), tw.getLrx(), 1e-9);

        Bounds s = app.poly.getBoundsInLocal();
        PerspectiveTransform sw = warp(app.blend1);
        // The square's warp corners must match its bounds exactly, within 1e-9.
        assertEquals(s.getMinX(), sw.getUlx(), 1e-9);
        assertEquals(s.getMaxX(), sw.getUrx(), 1e-9);
        assertEquals(s.getMinY(), sw.getUly(), 1e-9);
        assertEquals(s.getMaxY(), sw.getLry(), 1e-9);
    }

    @Test
    void choosingAModeResetsTheOtherModeLabels() throws Exception {
        // Setting Effects then Image must leave exactly one Clear label, so choosing one mode
        // resets the other mode's label.
        click("Set Effects");
        click("Set Image");
        assertEquals(1, clearLabels());
        button("Clear Image");
        click("Full Image");
        assertEquals(1, clearLabels());
        assertSame(app.blend4, app.poly.getEffect());
        click("Set Effects");
        assertEquals(1, clearLabels());
        button("Clear Effects");
        // Set Effects after Full Image replaces blend4 with blend1 on the square.
        assertSame(app.blend1, app.poly.getEffect());
    }
}
