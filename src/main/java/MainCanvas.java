/*
 * Runs a menu screen on a MIDP canvas. The first paint builds a Carousel from "/main.txt" and
 * starts a thread that times frames, forwards menu input to the Carousel and calls the HSpeed
 * owner once the Carousel reports finished. The key handlers only record input in fields
 * (pendingAction in state 1, the keys array otherwise), and the run loop consumes it. Each loop
 * pass asks for a repaint and waits on this object until paint clears repaintPending and calls
 * notifyAll, so there is one paint per frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas
        implements Runnable {

    /**
     * Frame time scaled so that 80 ms gives 1.0; passed to the Carousel's render.
     */
    public float timeStep;
    /**
     * 0 before the first paint, 1 while the Carousel menu is shown; the key handlers also branch
     * on 2.
     */
    private int state;
    /**
     * Set by the loop before it asks for a repaint and cleared by paint; the loop waits while it
     * is true.
     */
    private boolean repaintPending;
    /**
     * Held-key flags: 0 up, 1 down, 2 left, 3 right, 4 the '1' key, 5 the '7' key.
     */
    private boolean keys[];
    private HSpeed hSpeed;
    public int width;
    public int height;
    private long lastTime;
    private int frameTime;
    /**
     * Menu command from the last key press (1 up, 2 down, 3 select), or 0 when there is none; a
     * newer press overwrites one the loop has not yet consumed.
     */
    private int pendingAction;
    private Carousel scene;
    private Image logo;

    public MainCanvas(HSpeed hspeed) {
        timeStep = 0.0F;
        state = 0;
        repaintPending = false;
        keys = new boolean[6];
        // Defaults used by the first black fill; advanceState replaces them with the real canvas
        // size.
        width = 176;
        height = 208;
        lastTime = 0L;
        frameTime = 0;
        pendingAction = 0;
        scene = null;
        logo = null;
        hSpeed = hspeed;
        setFullScreenMode(true);
    }

    public final void keyPressed(int i) {
        // These raw codes are matched as they are; any other code goes through getGameAction so
        // that the switch can test UP, DOWN, LEFT and RIGHT.
        if (i != 42 && i != 35 && i != -6 && i != -7 && i != -5 && i != 49 && i != 55) {
            i = getGameAction(i);
        }
        switch (i) {
            case UP:
                if (state == 1) {
                    pendingAction = 1; // up
                } else {
                    keys[0] = true;
                }
                break;

            case DOWN:
                if (state == 1) {
                    pendingAction = 2; // down
                } else {
                    keys[1] = true;
                }
                break;

            case LEFT:
            // Left and code -6 share this case by fall-through, and both set the flag only in
            // state 2.
            case -6:
                if (state == 2) {
                    keys[2] = true;
                }
                break;

            case RIGHT:
            case -7:
                if (state == 2) {
                    keys[3] = true;
                }
                break;

            case -5:
                if (state == 1) {
                    pendingAction = 3; // select
                }
                break;

            case 42: // '*'
            default:
                break;

            case 35: // '#'
                if (state == 2) {
                    // In state 2 '#' clears all four direction flags at once; in state 1 it
                    // selects, like -5.
                    keys[0] = keys[1] = keys[2] = keys[3] = false;
                } else if (state == 1) {
                    pendingAction = 3; // select
                }
                break;

            case 49: // '1'
                if (state == 2) {
                    keys[4] = true;
                }
                break;

            case 55: // '7'
                if (state == 2) {
                    keys[5] = true;
                }
                break;
        }
    }

    public final void keyReleased(int i) {
        // Release clears only the four direction flags, so keys[4] and keys[5] stay set once
        // pressed.
        if (i != 42 && i != 35 && i != -6 && i != -7 && i != -5 && i != 49 && i != 55) {
            i = getGameAction(i);
        }
        switch (i) {
            case UP:
                keys[0] = false;
                break;

            case DOWN:
                keys[1] = false;
                break;

            case LEFT:
            case -6:
                keys[2] = false;
                break;

            case RIGHT:
            case -7:
                keys[3] = false;
                break;

            default:
                break;
        }
    }

    private void advanceState() {
        if (state == 0) {
            width = getWidth();
            height = getHeight();
            // Builds the menu scene from the real canvas size before moving to state 1.
            scene = new Carousel("/main.txt", 2, width, height);
            state = 1;
        } else if (state == 1) {
            scene = null;
            System.gc();
            state = 0;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        if (state == 0) {
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, width, height);
            advanceState();
            // advanceState has already set state 1; the loop thread is started here, on the first
            // paint.
            state = 1;
            new Thread(this).start();
        } else if (state == 1) {
            width = getWidth();
            height = getHeight();
            graphics.setColor(0xff444444);
            graphics.fillRect(0, 0, width, height);
            // Loaded on first use; if decoding fails, logo stays null and loading is tried again
            // on the next paint.
            if (logo == null) {
                try {
                    logo = loadImage("/logo.dat");
                } catch (Exception exception) {
                    System.out.println("Mshad: " + exception);
                }
            }
            // Centred horizontally at one third of the height, e.g. (88, 69) on a 176×208 screen.
            graphics.drawImage(logo, width / 2, height / 3, Graphics.HCENTER | Graphics.VCENTER);
            scene.render(graphics, timeStep);
        }
        repaintPending = false;
        // Wakes the loop thread waiting in run; both methods use this object's monitor.
        notifyAll();
    }

    // Reads a length-prefixed resource, skipping bytes at fixed positions and
    // storing the rest in reverse order after the optional prefix.
    private byte[] readResourceBytes(String s, int prefix[]) {
        InputStream inputstream = getClass().getResourceAsStream(s);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        byte bytes[] = new byte[0];
        try {
            // The first two bytes, big-endian, give the payload length, which excludes the skipped
            // bytes.
            int length = datainputstream.readUnsignedShort();
            int header = 0;
            if (prefix != null) {
                bytes = new byte[length + prefix.length];
                for (header = 0; header < prefix.length; header++) {
                    bytes[header] = (byte) prefix[header];
                }
            } else {
                bytes = new byte[length];
            }
            // The payload is written from the last slot backwards: with length 3 and a 19-entry
            // prefix the array has 22 slots, the first kept byte goes to index 21 and the third to
            // index 19.
            int data = length - 1;
            int index = 0;
            int value = 0;
            do {
                // Reads until the stream ends, so the stored length must match the number of kept
                // bytes; extra bytes push data below zero, and the exception that follows is
                // caught below, leaving the array partly filled.
                if ((value = inputstream.read()) == -1) {
                    break;
                }
                // index counts every byte read after the length, skipped ones included, so these
                // positions refer to the stream rather than to the output.
                if (index != 9 && index != 151 && index != 246) {
                    bytes[data + header] = (byte) value;
                    data--;
                }
                index++;
            } while (true);
            datainputstream.close();
        } catch (Exception exception) {
            System.out.println("ReadError: " + exception);
        }
        return bytes;
    }

    private Image loadImage(String s) {
        byte bytes[] = null;
        // PNG signature followed by the IHDR chunk header
        int prefix[] = new int[19];
        prefix[0] = 137;
        prefix[1] = 80;
        prefix[2] = 78;
        prefix[3] = 71;
        prefix[4] = 13;
        prefix[5] = 10;
        prefix[6] = 26;
        prefix[7] = 10;
        prefix[11] = 13;
        prefix[12] = 73;
        prefix[13] = 72;
        prefix[14] = 68;
        prefix[15] = 82;
        // The array holds the prefix followed by the reversed payload; createImage throws on an
        // empty array, and paint catches that.
        bytes = readResourceBytes(s, prefix);
        return Image.createImage(bytes, 0, bytes.length);
    }

    public final void run() {
        lastTime = System.currentTimeMillis();
        do {
            // Milliseconds since the previous pass; 40 ms gives a timeStep of 0.5.
            frameTime = (int) (System.currentTimeMillis() - lastTime);
            lastTime = System.currentTimeMillis();
            timeStep = (float) frameTime * 0.0125F;
            if (state == 1) {
                if (pendingAction != 0) {
                    // Input is handled on the loop thread and then reset, so each press is acted
                    // on once.
                    scene.handleInput(pendingAction);
                    pendingAction = 0;
                }
                if (scene.finished) {
                    // Action 1 starts the game through the owner and 0 quits; other values do
                    // nothing.
                    if (scene.action == 1) {
                        hSpeed.startGame();
                    } else if (scene.action == 0) {
                        hSpeed.quit();
                    }
                }
            }
            synchronized (this) {
                // paint is synchronized on this object and cannot run until wait releases the
                // monitor, so the flag is set first and then checked in a loop that also survives
                // spurious wakeups.
                repaintPending = true;
                repaint();
                do {
                    if (!repaintPending) {
                        break;
                    }
                    try {
                        wait();
                    } catch (Exception exception) {
                        System.out.println("MainLoop: " + exception);
                    }
                } while (true);
            }
        } while (true);
    }
}
