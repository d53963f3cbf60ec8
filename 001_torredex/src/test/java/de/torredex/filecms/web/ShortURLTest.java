package de.torredex.filecms.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortURLTest {

    @Test
    public void kodiertUndDekodiert() {
        assertEquals("32", ShortURL.encode(51));
        assertEquals("4v", ShortURL.encode(125));
        assertEquals(123456789, ShortURL.decode(ShortURL.encode(123456789)));
    }
}
