/*
 * Shows a vertical menu whose labels are read as UTF strings from a resource. Each item has a
 * current and a target x, y and weight. render eases the current values toward the targets and
 * draws a rounded box plus label per item. handleInput moves the selection and rebuilds the
 * targets around it. Choosing an item sets action and sends the items back to their diagonal start
 * layout. finished becomes true once the last item's x passes originX.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Carousel {

    private int itemCount;
    private int itemSpacing = 0;
    private int selectedIndex = 0;
    private int textHeight = 0;
    private int maxTextWidth = 0;
    private int baseX = 15;
    private int selectedX = 30;
    private int originX = 0;
    private int areaHeight = 0;
    private boolean animating = false;
    /**
     * The first render call only clears this flag and draws nothing.
     */
    private boolean firstFrame = true;
    private String[] labels;
    /**
     * Stays -1 until a selection. It becomes 0 for items 1 or 4 and 1 for item 0; other items
     * leave it unchanged.
     */
    public int action = -1;
    public boolean finished = false;
    
    /**
     * Row 0 holds x, row 1 holds y and row 2 holds weight. The weight is 1 for the selected item
     * and 1/distance for the others, and it scales box size and brightness.
     */
    private float[][] currentPos;
    private float[][] targetPos;
    private float pulsePhase = 0.0f;
    
    public Carousel(String resource, int count, int x, int height) {
        this.originX = x;
        this.areaHeight = height;

        // Load labels from binary resource file
        this.itemCount = count;
        this.currentPos = new float[3][itemCount];
        this.targetPos = new float[3][itemCount];
        this.labels = new String[itemCount];

        InputStream is = getClass().getResourceAsStream(resource);
        DataInputStream dis = new DataInputStream(is);
        try {
            for (int i = 0; i < itemCount; i++) {
                // Reads exactly count strings; on failure the remaining labels stay null.
                labels[i] = dis.readUTF();
            }
        } catch(Exception e) {
            System.out.println("Unable to load data" + e);
        } finally {
            try {
                dis.close();
            } catch(Exception e) {
                System.out.println("Unable to close input stream" + e);
            }
        }

        // Integer maths: with areaHeight 200 and count 5, the spacing is 600 / 10 = 60.
        itemSpacing = (areaHeight * 3) / (itemCount * 2);

        layout(false);
    }

    private void layout(boolean animatable) {
        // Calculate layout and start animation
        Font defaultFont = Font.getDefaultFont();
        textHeight = defaultFont.getHeight();
        
        for (int i = 0; i < itemCount; ++i) {
            // maxTextWidth is never reset, so every box uses the widest label seen.
            int textWidth = defaultFont.stringWidth(labels[i]);
            if (textWidth > maxTextWidth) {
                maxTextWidth = textWidth;
            }

            if (!animatable) {
                // Start positions run along a diagonal. With 5 items, originX 0, spacing 60 and
                // height 200, item 0 sits at (300, 0) and item 4 at (60, 160).
                currentPos[0][i] = originX + (itemCount - i) * itemSpacing;
                currentPos[1][i] = (i * areaHeight) / itemCount;
                currentPos[2][i] = 0.0f;
                // Rebuilds every target on each pass. The result depends only on fields set before
                // the loop.
                arrangeAroundSelected();
            } else {
                targetPos[0][i] = originX + (itemCount - i) * itemSpacing;
                targetPos[1][i] = (i * areaHeight) / itemCount; 
                targetPos[2][i] = 0.0f;
                // Lets render report finished once the items have moved back out.
                animating = true;
            }             
        }         
    }

    private void arrangeAroundSelected() {
        // Centres the column on the selected item. With height 200, count 5, spacing 60, selection
        // 0 and textHeight 20, y = (200 - 96) / 2 - 10 = 42.
        float y = (areaHeight - (itemCount - 1) * itemSpacing * 0.4f) / 2
                   + selectedIndex * itemSpacing * 0.4f - textHeight / 2.0f;
        targetPos[0][selectedIndex] = selectedX;
        targetPos[1][selectedIndex] = y;
        targetPos[2][selectedIndex] = 1.0f;
        
        for(int i = 0; i < selectedIndex; i++) {
           targetPos[0][i] = baseX;
           // Gaps grow with the square root of the distance, so neighbours sit at about 62 and 88
           // px for spacing 60.
           targetPos[1][i] = y - (float)Math.sqrt(itemSpacing * (selectedIndex - i)) * 8.0f;
           targetPos[2][i] = 1.0f / (selectedIndex - i);
        }
        for(int i = selectedIndex + 1; i < itemCount; i++) {
           targetPos[0][i] = baseX;
           targetPos[1][i] = y + (float)Math.sqrt(itemSpacing * (i - selectedIndex)) * 8.0f;
           targetPos[2][i] = 1.0f / (i - selectedIndex);
        }
    }

    public final void render(Graphics g, float scalar) {
        if (!firstFrame) {
            for (int i = 0; i < itemCount; ++i) {
                // Each call closes 0.15 * scalar of the remaining gap. With scalar 1, a gap of 100
                // shrinks to 85.
                currentPos[0][i] += (targetPos[0][i] - currentPos[0][i]) * scalar * 0.15f;
                currentPos[1][i] += (targetPos[1][i] - currentPos[1][i]) * scalar * 0.15f;
                currentPos[2][i] += (targetPos[2][i] - currentPos[2][i]) * scalar * 0.15f;                

                // Extra box height grows with weight. For maxTextWidth 60 and weight 1, it is
                // about 11.6 px.
                float y = (float) Math.sqrt(maxTextWidth * currentPos[2][i]) * 1.5f;

                if (i == selectedIndex) {
                    // plus swings between PI - 5 and PI + 5, pulsing the selected box. The phase
                    // only advances while that item is drawn and wraps at 2 PI.
                    float plus = (float) (Math.PI + 5 * Math.sin(pulsePhase));
                    pulsePhase += scalar * 0.5f;
                    if (pulsePhase > 2 * Math.PI)
                        pulsePhase -= 2 * Math.PI;                    
                    
                    g.setColor(0xffffff);                    
                    // The white fill is inset 2 px inside the outline, then the label is drawn in
                    // black over it.
                    g.fillRoundRect((int) (currentPos[0][i] - plus / 2) + 2, 
                                    (int) (currentPos[1][i] - y / 2 - plus / 2) + 2,
                                    (int) (maxTextWidth + maxTextWidth * currentPos[2][i] + plus) - 3,
                                    (int) (textHeight + y + plus) - 3,
                                    12, 12);
                    g.drawRoundRect((int) (currentPos[0][i] - plus / 2),
                                    (int) (currentPos[1][i] - y / 2 - plus / 2),
                                    (int) (maxTextWidth + maxTextWidth * currentPos[2][i] + plus),
                                    (int) (textHeight + y + plus),
                                    14, 14);                    
                    g.setColor(0x000000);                    
                } else {
                    // Brightness steps with weight. Weight 0.5 adds 5 * 0x111111, giving 0xAAAAAA,
                    // and weight 1 gives 0xFFFFFF.
                    g.setColor(0x555555 + (int)(currentPos[2][i] * 10) * 0x111111);                    
                    g.drawRoundRect((int) currentPos[0][i],
                                    (int) (currentPos[1][i] - y / 2),
                                    (int) (maxTextWidth + maxTextWidth * currentPos[2][i]),
                                    (int) (textHeight + y),
                                    14, 14);                    
                }
                // The label is centred horizontally in its box, with its top at the item's y.
                g.drawString(labels[i],
                             (int) (currentPos[0][i] + (maxTextWidth + maxTextWidth * currentPos[2][i]) / 2),
                             (int) currentPos[1][i],
                             Graphics.HCENTER | Graphics.TOP);
            }                    
        } else {
            firstFrame = false;
        }
        
        // After a selection, the last item's target x is originX + itemSpacing, so this fires once
        // it has eased past originX.
        if (animating && currentPos[0][itemCount - 1] > originX) {
            animating = false;
            this.finished = true;

        }
    }

    // key: 1 = previous item, 2 = next item, 3 = select
    public final void handleInput(int key) {
        // Both directions wrap, so moving above the first item selects the last.
        if (key == 1) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
            arrangeAroundSelected();
        } else if (key == 2) {
            selectedIndex++;                        
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            arrangeAroundSelected();
        } else if (key == 3) {
            // Sets action for the chosen index, then layout(true) moves the targets back to the
            // diagonal start layout.
            switch(selectedIndex) {
                case 1:
                case 4:
                    action = 0;
                    break;
                case 0:
                    action = 1;
                    break;
            }
            // animate back
            layout(true);
        }
    }
}
