/*
 * Tests how Magazine reads catalog fields. setState picks the state from the comma-separated tag,
 * setNode keeps the tag up to its first comma, and splitProducts turns a JSON array of products
 * into lowercase ids.
 */
package com.pelriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagazineTest {

    private static Magazine withProduct(String productIdentifier, String tag) {
        Magazine magazine = new Magazine();
        magazine.setProductIdentifier(productIdentifier);
        magazine.setState(tag);
        return magazine;
    }

    @Test
    public void stateComesFromTheTagElseFreeWithoutProduct() {
        // A state word in the tag wins, and papel is taken over regalo. Without one, an empty
        // product gives "gratis" and a product gives "".
        assertEquals("papel", withProduct("rx.1", "papel,regalo").getState());
        assertEquals("regalo", withProduct("", "nodo,regalo").getState());
        assertEquals("gratis", withProduct("", "nodo").getState());
        assertEquals("", withProduct("rx.1", "nodo").getState());
    }

    @Test
    public void nodeIsTheTagUpToTheFirstComma() {
        Magazine magazine = new Magazine();
        magazine.setNode("nodo2,papel,regalo");
        assertEquals("nodo2", magazine.getNode());
        magazine.setNode("nodo3");
        assertEquals("nodo3", magazine.getNode());
    }

    @Test
    public void multiProductsPutTheHundredFirstAndLowercase() {
        Magazine magazine = new Magazine();
        magazine.splitProducts("[{\"productIdentifier\": \"RX.Anual\"}, {\"productIdentifier\": \"RX.Numero.100\"}]");
        // The id containing 100 comes first although it is listed second, and every id is
        // lowercased.
        assertArrayEquals(new String[] {"rx.numero.100", "rx.anual"}, magazine.getMultiProducts());
        // The flag is given as the string found in the JSON.
        magazine.setIsMultiProduct("false");
        assertFalse(magazine.getIsMultiProduct());
        magazine.setIsMultiProduct("true");
        assertTrue(magazine.getIsMultiProduct());
    }
}
