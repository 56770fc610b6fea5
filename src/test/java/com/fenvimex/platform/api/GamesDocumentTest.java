/*
 * Checks that GamesDocument turns games XML into Game entries with their Android device and
 * rejects misplaced elements. Also checks that GameInfo.createWithJson reads the "game" JSON
 * array. GamesDocument is reached through getInstance and may hold an earlier parse, so each parse
 * is preceded by clear().
 */
package com.fenvimex.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class GamesDocumentTest {

    @Test
    public void parsesGamesWithTheirAndroidDevice() throws Exception {
        GamesDocument document = GamesDocument.getInstance();
        document.clear();
        // Whitespace handling differs by field. The title "\n First\r\n Game " loses its line
        // breaks and is trimmed to "First Game". The description " Line one\nline two " only loses
        // the newline, keeping its outer spaces. The image URL and scheme are trimmed.
        document.parseXml("<games>"
                + "<game name=\"one\"><title tag=\"new\">\n First\r\n Game </title><image-url> http://img/1.png\n</image-url>"
                + "<description> Line one\nline two </description>"
                + "<devices><device name=\"iOS\"><scheme>ios://</scheme></device>"
                + "<device name=\"Android\"><scheme> one://open\n</scheme><download-url>market://one</download-url></device></devices></game>"
                + "<game name=\"two\"><title>Second</title><devices><device name=\"iOS\"/></devices></game>"
                + "</games>");

        List<GamesDocument.Game> games = document.getGames();
        assertTrue(document.isLoaded());
        assertEquals(2, games.size());
        GamesDocument.Game first = games.get(0);
        assertEquals("one", first.getName());
        assertEquals("First Game", first.getTitle());
        assertEquals("new", first.getTitleTag());
        assertEquals("http://img/1.png", first.getImageUrl());
        assertEquals(" Line oneline two ", first.getDescription());
        // The Android device is picked even though iOS is listed first; game two lists only iOS,
        // so its device is null.
        assertEquals("Android", first.getDevice().getOSName());
        assertEquals("one://open", first.getDevice().getScheme());
        assertEquals("market://one", first.getDevice().getDownloadUrl());
        assertEquals("Second", games.get(1).getTitle());
        assertNull(games.get(1).getDevice());
    }

    @Test
    public void rejectsMisplacedElements() throws Exception {
        GamesDocument document = GamesDocument.getInstance();
        // A game outside a games root, and a device placed directly under a game without devices,
        // must each throw XmlPullParserException and leave the document not loaded.
        String[] invalid = {"<game name=\"a\"/>",
                "<games><game name=\"a\"><device name=\"Android\"/></game></games>"};
        for (String xml : invalid) {
            document.clear();
            try {
                document.parseXml(xml);
                fail(xml);
            } catch (XmlPullParserException expected) {
                assertFalse(document.isLoaded());
            }
        }
        document.clear();
        // An empty games root parses without an exception, yet does not count as loaded.
        document.parseXml("<games></games>");
        assertFalse(document.isLoaded());
    }

    @Test
    public void gameInfoComesFromTheGameArray() throws Exception {
        // The second entry lacks most fields, so they come back null while gameId is still read.
        GameInfo[] games = GameInfo.createWithJson("{\"game\":[{\"gameId\":\"g1\",\"status\":\"open\",\"created\":\"c\","
                + "\"updated\":\"u\",\"iconUrl\":\"http://icon\"},{\"gameId\":\"g2\"}]}");
        assertEquals(2, games.length);
        assertEquals("g1", games[0].gameId);
        assertEquals("open", games[0].status);
        assertEquals("http://icon", games[0].iconUrl);
        assertEquals("g2", games[1].gameId);
        assertNull(games[1].status);
        try {
            // The array must be under the key "game"; the key "games" makes parsing throw
            // JSONException.
            GameInfo.createWithJson("{\"games\":[]}");
            fail();
        } catch (JSONException expected) {
        }
    }
}
