/*
 * Checks that a five-item Carousel built from /rus.txt wraps its highlight at both ends and that
 * selecting each item sets its own action.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CarouselTest {
    @Test
    public void upAndDownWrapAtBothEnds() {
        Phone.start();
        Carousel menu = new Carousel("/rus.txt", 5, 176, 208);
        menu.handleInput(1);
        assertEquals(4, Phone.get(menu, "selectedIndex"));
        menu.handleInput(2);
        assertEquals(0, Phone.get(menu, "selectedIndex"));
    }

    @Test
    public void selectMapsEachItemToItsAction() {
        Phone.start();
        int[] actions = {1, 0, -1, -1, 0};
        for (int item = 0; item < actions.length; item++) {
            // A fresh menu for each item starts at index 0, so item presses of 2 land on that item
            // before 3 selects it.
            Carousel menu = new Carousel("/rus.txt", 5, 176, 208);
            for (int i = 0; i < item; i++) {
                menu.handleInput(2);
            }
            menu.handleInput(3);
            assertEquals("item " + item, actions[item], menu.action);
        }
    }
}
