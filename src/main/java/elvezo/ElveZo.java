/*
 * Shows a square and a triangle, each over a yellow copy of the same shape, inside one group that
 * a perspective camera views and that rotates about its X and Y axes. Buttons change the effect on
 * the two front shapes. One choice uses the loaded image warped by a PerspectiveTransform to each
 * shape's bounds. The others use the whole image or its 200 by 200 top-left crop, not warped.
 * Every effect is a Blend in SRC_ATOP mode, so the image shows only where the shape paints. angleX
 * and angleY are bound to the group's rotations, and two Timelines animate them. blend1 and blend2
 * stay null until the runnables queued by setImage run after start returns.
 */
package elvezo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ImageInput;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class ElveZo extends Application {
    
    /**
     * Angles in degrees, bound in setRotate to the group's X and Y rotations, so the timelines
     * only have to write these properties.
     */
    SimpleDoubleProperty angleX = new SimpleDoubleProperty(0.0);
    SimpleDoubleProperty angleY = new SimpleDoubleProperty(0.0);
    /**
     * Holds all four shapes, and is scaled, translated and rotated as one unit.
     */
    Group pgon = new Group();
    Polygon poly;
    Polygon pback;
    Polygon triangle;
    Polygon tback;
    /**
     * imageInput1 holds the full image and imageInput2 the 200 by 200 crop.
     */
    ImageInput imageInput1;
    ImageInput imageInput2;
    /**
     * blend1 and blend2 are filled in by setBlend for the square and the triangle; blend3 and
     * blend4 are built in start.
     */
    Blend blend1;
    Blend blend2;
    Blend blend3;
    Blend blend4;
    /**
     * Single Rotate instance that altConfig adds to both triangles and resetConfig removes again.
     */
    Rotate rotate = new Rotate();
 
    @Override
    public void start(Stage primaryStage) {

        Image image;
        // Try-with-resources closes the stream once Image has read it; start cannot throw a
        // checked exception, so an IOException from close is rethrown unchecked.
        try (InputStream resourceAsStream = ElveZo.class.getResourceAsStream("n49.png")) {
            image = new Image(resourceAsStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Copies the top-left 200 by 200 pixels of the loaded image into a new image.
        WritableImage w = new WritableImage(image.getPixelReader(), 200, 200);
        imageInput1 = new ImageInput(image);
        imageInput2 = new ImageInput(w);
        blend3 = new Blend();
        // No bottom input is set, so the Blend uses the node's own rendering as the bottom;
        // SRC_ATOP keeps the top image only where that rendering is opaque, clipping the image to
        // the shape.
        blend3.setTopInput(imageInput2);
        blend3.setMode(BlendMode.SRC_ATOP);
        blend4 = new Blend();
        blend4.setTopInput(imageInput1);
        blend4.setMode(BlendMode.SRC_ATOP);
        
        Button btn = new Button();
        btn.setText("Start Rotation");
        // Each click calls doFullRotate, which starts both rotations if they are stopped and stops
        // any that are running. The button's label is the only record of which state it is in.
        btn.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                System.out.println(btn.getText());
                doFullRotate();
                if (btn.getText().contains("Start")) {
                    btn.setText("Stop Rotation ");
                } else {
                    btn.setText("Start Rotation");
                }
             }
        });
        btn.setLayoutX(20);
        btn.setLayoutY(10);

        Button btn2 = new Button();
        Button btn3 = new Button();
        Button btn4 = new Button();
        btn2.setText("Set Effects   ");
        // Toggles the warped per-shape blends on and off; both branches also reset the labels of
        // the other two image buttons.
        btn2.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                System.out.println(btn2.getText());
                if (btn2.getText().contains("Clear")) {
                    btn2.setText("Set Effects   ");
                    btn3.setText("Set Image    ");
                    btn4.setText("Full Image    ");
                    clearEffects();
                } else {
                    btn2.setText("Clear Effects");
                    btn3.setText("Set Image    ");
                    btn4.setText("Full Image    ");
                    // Allow image to be set
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Each shape gets its own Blend, whose PerspectiveTransform was fitted
                            // to that shape's bounds.
                            poly.setEffect(blend1);
                            triangle.setEffect(blend2);
                        }
                    });
                }
            }
        });
        btn2.setLayoutX(130);
        btn2.setLayoutY(10);

        btn3.setText("Set Image    ");
        // Toggles the unwarped crop on both shapes, with the same label handling as the effects
        // button.
        btn3.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                System.out.println(btn3.getText());
                if (btn3.getText().contains("Clear")) {
                    btn4.setText("Full Image    ");
                    btn3.setText("Set Image    ");
                    btn2.setText("Set Effects  ");
                    clearEffects();
                } else {
                    btn4.setText("Full Image    ");
                    btn3.setText("Clear Image  ");
                    btn2.setText("Set Effects  ");
                    // Allow image to be set
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // The same blend3 instance serves both shapes; with no
                            // PerspectiveTransform, the crop is not stretched to the shape.
                            poly.setEffect(blend3);
                            triangle.setEffect(blend3);
                        }
                    });
            }
            }
        });
        btn3.setLayoutX(229);
        btn3.setLayoutY(10);

        btn4.setText("Full Image    ");
        btn4.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                System.out.println(btn4.getText());
                if (btn4.getText().contains("Clear")) {
                    btn4.setText("Full Image    ");
                    btn3.setText("Set Image    ");
                    btn2.setText("Set Effects  ");
                    clearEffects();
                } else {
                    btn4.setText("Clear Image");
                    btn3.setText("Set Image    ");
                    btn2.setText("Set Effects  ");
                    // Allow image to be set
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Same as the crop button, but with the full image, unwarped.
                            poly.setEffect(blend4);
                            triangle.setEffect(blend4);
                        }
                    });
                }
            }
        });
        btn4.setLayoutX(330);
        btn4.setLayoutY(10);

        Button btn5 = new Button();
        btn5.setText("Alt Config    ");
        // The label decides the action: "Alt" applies altConfig, and anything else undoes it with
        // resetConfig.
        btn5.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                System.out.println(btn5.getText());
                if (btn5.getText().contains("Alt")) {
                    altConfig();
                    btn5.setText("Reset Config ");
                } else {
                    resetConfig();
                    btn5.setText("Alt Config     ");
                }
            }
        });
        btn5.setLayoutX(432);
        btn5.setLayoutY(10);
        
        // Each backing copy is added before its front shape, so the front paints over it.
        pback = getPoly();
        pback.setFill(Color.YELLOW);
        pgon.getChildren().add(pback);
        poly = getPoly();
        pgon.getChildren().add(poly);
        // This only queues the blend build; the runnable runs after start returns, by which time
        // the triangle has been added too.
        setImage(poly);

        tback = getTriangle();
        tback.setFill(Color.YELLOW);
        pgon.getChildren().add(tback);
        triangle = getTriangle();
        setImage(triangle);
        pgon.getChildren().add(triangle);
        // Neither setImage nor setBlend assigns an effect, so the shapes start with a plain fill
        // and stroke until a button is pressed.
        clearEffects();
        
        setRotate();
        
        double scale = 1.7;
        pgon.setScaleX(scale);
        pgon.setScaleY(scale);
        pgon.setTranslateX(70);
        
        // The perspective camera, with a 30-degree field of view, lets the X and Y rotations show
        // depth rather than a flat squash.
        PerspectiveCamera camera = new PerspectiveCamera();
        camera.setFieldOfView(30.0);

        Group root = new Group();
        root.getChildren().add(btn);
        root.getChildren().add(btn2);
        root.getChildren().add(btn3);
        root.getChildren().add(btn4);
        root.getChildren().add(btn5);
        root.getChildren().add(pgon);
        
        // A transparent scene fill, so only the buttons and the shapes are painted.
        Scene scene = new Scene(root, 1300, 1000, Color.TRANSPARENT);
        scene.setCamera(camera);

        primaryStage.setTitle("Blend Test!");
        primaryStage.initStyle(StageStyle.DECORATED);
        primaryStage.setScene(scene);
        primaryStage.show();
        
    }

    /**
     * A null effect returns both front shapes to their plain fill and green stroke.
     */
    private void clearEffects(){
        poly.setEffect(null);
        triangle.setEffect(null);
    }
    
    /**
     * Square covering 0 to 200 on both axes in local coordinates; its layout puts it at x 250 to
     * 450 and y 450 to 650.
     */
    private Polygon getPoly() { 
        Polygon p = new Polygon( new double[]{
            0, 0, 200, 0, 200, 200, 0, 200});
        doPoly(p); 
        return p;
    } 
    
    private void doPoly(Polygon p) {
        p.setLayoutX(250);
        p.setLayoutY(450);
        p.setFill(Color.RED);
        p.setStroke(Color.GREEN);
        p.setStrokeWidth(4);
        p.setStrokeType(StrokeType.OUTSIDE);
   }
    
    /**
     * Triangle with its apex at (100,0) and its base from (0,200) to (200,200), placed to the
     * right of the square.
     */
    private Polygon getTriangle() { 
        Polygon p = new Polygon( new double[]{
            0, 200, 100, 0, 200, 200});
        doTriangle(p); 
        return p;
    } 
    
    private void doTriangle(Polygon p) {
        p.setLayoutX(500);
        p.setLayoutY(450);
        p.setFill(Color.BLUE);
        p.setStroke(Color.GREEN);
        p.setStrokeWidth(4);
        p.setStrokeType(StrokeType.OUTSIDE);
    }
    
    /**
     * Tilts both triangles 45 degrees about the X axis, pivoting on their base line at local y
     * 200. Moving them to layout (250,250) puts the base at y 450, on the square's top edge,
     * spanning the same x range of 250 to 450. Hiding the strokes lets the edges meet without
     * green borders.
     */
    private void altConfig(){
        Point3D pivot = new Point3D(0, 200, 0);
        rotate.setAxis(Rotate.X_AXIS);
        rotate.setPivotX(pivot.getX());
        rotate.setPivotY(pivot.getY());
        rotate.setPivotZ(pivot.getZ());
        rotate.setAngle(45);
        triangle.getTransforms().add( rotate );
        triangle.setStroke(Color.TRANSPARENT);
        triangle.setLayoutX(250);
        triangle.setLayoutY(250);
        tback.getTransforms().add( rotate );
        tback.setStroke(Color.TRANSPARENT);
        tback.setLayoutX(250);
        tback.setLayoutY(250);
        poly.setStroke(Color.TRANSPARENT);
        pback.setStroke(Color.TRANSPARENT);
    }
    
    /**
     * Undoes altConfig step by step, restoring the original layout positions and green strokes.
     */
    private void resetConfig(){
        triangle.getTransforms().remove( rotate );
        triangle.setStroke(Color.GREEN);
        triangle.setLayoutX(500);
        triangle.setLayoutY(450);
        tback.getTransforms().remove( rotate );
        tback.setStroke(Color.GREEN);
        tback.setLayoutX(500);
        tback.setLayoutY(450);
        poly.setStroke(Color.GREEN);
        pback.setStroke(Color.GREEN);
    }
    
    /**
     * Set image for polygon
     * Image will be distorted (per poly bounds) and clipped to the polygon
     * @param p Polygon
     */
    private void setImage(Polygon p) {
        // Allow polygon settings to take effect
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Removing and re-adding moves p to the end of the children, so it paints last.
                // After both runnables the order is pback, tback, poly, triangle.
                pgon.getChildren().remove(p);
                setBlend(p);
                pgon.getChildren().add(p);
            }
        });
    }
    
    /**
     * Set blend for polygon
     * Blend input, PerspectiveTransform 
     *  - PerspectiveTransform.setLly, Llx, etc.
     *  - takes polygon bounds and distorts image to fill poly
     *  - give ImageInput to be distorted
     * @param p Polygon
     * @return Blend
     */
    private Blend setBlend(Polygon p) {
        // Set the input for the Image
        Bounds bil = p.getBoundsInLocal();
        // The point list holds x and y pairs, so size / 2 is the vertex count: 3 selects the
        // triangle path and 4 the square path.
        int size = p.getPoints().size();
        PerspectiveTransform blendtop = new PerspectiveTransform();
        if (size / 2 == 3) {
            // The triangle's top edge is squeezed to a narrow band around the bounds' centre, so
            // the image tapers toward the apex. For a bounds width of 208, diff is 20.8 and the
            // top edge spans 41.6 units.
            double diff = bil.getWidth() * 0.1;
            blendtop.setUlx(bil.getMinX()+bil.getWidth()/2 - diff);
            blendtop.setUly(bil.getMinY());
            blendtop.setUrx(bil.getMinX()+bil.getWidth()/2 + diff);
            blendtop.setUry(bil.getMinY());
        } else {
            // For the square, the top corners are simply the top corners of the bounds.
            blendtop.setUlx(bil.getMinX());
            blendtop.setUly(bil.getMinY());
            blendtop.setUrx(bil.getMaxX());
            blendtop.setUry(bil.getMinY());
        }
        // Both shapes share bottom corners at the bounds' lower edge, so the image fills the full
        // width there.
        blendtop.setLlx(bil.getMinX());
        blendtop.setLly(bil.getMaxY());
        blendtop.setLrx(bil.getMaxX());
        blendtop.setLry(bil.getMaxY());
        blendtop.setInput(imageInput1);
        
        Blend blend  = new Blend();
        blend.setTopInput(blendtop);
        blend.setMode(BlendMode.SRC_ATOP);
        // The result is stored in the field the effects button applies, keyed on the same vertex
        // count.
        if (size/2 == 3) {
            System.err.println("Triangle bounds: " + bil);
            blend2 = blend;
        } else {
            System.err.println("Square bounds: " + bil);
            blend1 = blend;
        }
        return blend;
    }
    
    private void setRotate() {
        // Both rotations share the pivot (550, 550, 150) in the group's local coordinates.
        double co_ord = 550;
        Point3D pivot = new Point3D(co_ord, co_ord, 150);
        Rotate xrotate = new Rotate();
        xrotate.setAxis(Rotate.X_AXIS);
        xrotate.setPivotX(pivot.getX());
        xrotate.setPivotY(pivot.getY());
        xrotate.setPivotZ(pivot.getZ());
        Rotate yrotate = new Rotate();
        yrotate.setAxis(Rotate.Y_AXIS);
        yrotate.setPivotX(pivot.getX());
        yrotate.setPivotY(pivot.getY());
        yrotate.setPivotZ(pivot.getZ());
        // Binding makes the Rotate angles follow angleX and angleY, so the timelines never touch
        // the transforms.
        xrotate.angleProperty().bind(angleX);
        yrotate.angleProperty().bind(angleY);
        // Rotate along x- and y-axis
        pgon.getTransforms().addAll(xrotate);
        pgon.getTransforms().addAll(yrotate);
        
        // Moves the group 150 units along Z, the same depth as the rotation pivot.
        pgon.setTranslateZ(150);
    }

    // Create timeline for rotation
    private void doFullRotate() {
        // Set values
        factorY = 100.0;
        offsetX = 360.0;
        // Execute rotation timelines
        doRotateXTimeline();
        doRotateYTimeline();
    }
    
    double op = 1.0;

    private Timeline rotateXTimeline;
    double offsetX = 90.0;

    private void doRotateXTimeline() {
        // A click while the timeline is running stops it and returns without starting a new one.
        // The angle stays where it stopped, and the next click starts from there.
        if (rotateXTimeline != null && rotateXTimeline.getStatus().equals(Animation.Status.RUNNING)) {
            stopRotation(rotateXTimeline);
            return;
        }
        // The start angle is captured once, so every cycle interpolates between the same two
        // values.
        double startval = angleX.get();
        rotateXTimeline = new Timeline(
                new KeyFrame(Duration.millis(8000),
                        new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        // Runs each time the 8-second key frame is reached, writing the captured
                        // start angle back to angleX.
                        angleX.set(startval);
                    }
                },
                        new KeyValue(angleX, (startval+offsetX), Interpolator.EASE_BOTH))
        );
        // With auto-reverse and an endless cycle count, X eases from start to start + 360 over 8
        // s, then back again. From 0 that is 0 to 360 and back to 0.
        rotateXTimeline.setCycleCount(Timeline.INDEFINITE);
        rotateXTimeline.setAutoReverse(true);
        rotateXTimeline.playFromStart();
    }
    
    private Timeline rotateYTimeline;
    private double factorY = 1.0;

    private void doRotateYTimeline() {
        if (rotateYTimeline != null && rotateYTimeline.getStatus().equals(Animation.Status.RUNNING)) {
            rotateYTimeline.stop();
            stopRotation(rotateYTimeline);
            return;
        }
        // Y turns linearly from its current angle, for example from 0 to 35999 over 800 s, then
        // repeats from the start.
        double startval = angleY.get();
        rotateYTimeline = new Timeline(
                new KeyFrame(Duration.millis(8000*factorY),
                        new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        angleY.set(startval);
                    }
                },
                        new KeyValue(angleY, angleY.get()+(360.0*factorY)-1, Interpolator.LINEAR))
        );
        rotateYTimeline.setCycleCount(Timeline.INDEFINITE);
        rotateYTimeline.playFromStart();
    }
    
    /**
     * Stopping does not write the property, so the bound angle keeps its last value.
     */
    private void stopRotation(Timeline t) {
        t.stop();
    }
    
    public static void main(String[] args) {
        // launch creates the application and calls start on the JavaFX application thread.
        launch(args);
    }
}
