package com.fenvimex.platform.api;

import android.util.Xml;

import com.fenvimex.platform.NPLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GamesDocument which is games document parser class. <br>
 * This class is singleton
 */
public class GamesDocument {

  // parse target tag
  private static String GAMES_DOCUMENT_GAMES_TAG = "games"; // <games></games>
  private static String GAMES_DOCUMENT_GAME_TAG = "game"; // <game></game>
  private static String GAMES_DOCUMENT_TITLE_TAG = "title"; // <title></title>
  private static String GAMES_DOCUMENT_IMAGE_URL_TAG = "image-url";
  private static String GAMES_DOCUMENT_DESCRIPTION_TAG = "description";
  private static String GAMES_DOCUMENT_DEVICES_TAG = "devices";
  private static String GAMES_DOCUMENT_DEVICE_TAG = "device";
  private static String GAMES_DOCUMENT_SCHEME_TAG = "scheme";
  private static String GAMES_DOCUMENT_DOWNLOAD_URL_TAG = "download-url";
  private static String GAMES_DOCUMENT_NAME_ATTR = "name"; // attribute name
  private static String GAMES_DOCUMENT_TAG_ATTR = "tag"; // attribute tag
  private static String GAMES_DOCUMENT_ANDROID_DEVICE_NAME = "Android"; // Android

  /**
   * Created lazily by getInstance(). Every caller shares this one instance and its games list.
   */
  private static GamesDocument sInstance = null;

  /**
   * Only clear() resets this list. parseXml() adds to it, so two parses without clear() keep the
   * games from both.
   */
  private List<Game> mGames = null; // games list
  private boolean mIsLoaded = false; // load flag

  /**
   * GamesDocument constructor. <br>
   * Initialize member variables.
   */
  private GamesDocument() {
    clear();
  }

  /**
   * Get singleton GamesDocument instance.
   *
   * @return GamesDocument singleton instance
   */
  public static GamesDocument getInstance() {
    if (sInstance == null) {
      sInstance = new GamesDocument();
    }
    return sInstance;
  }

  /**
   * Get load flag of the document.
   *
   * @return true if the document loaded at least one game.
   */
  public boolean isLoaded() {
    // A completed parse that found no <game> still counts as not loaded.
    return mIsLoaded && mGames.size() > 0;
  }

  /**
   * Clear document data.
   */
  public void clear() {
    // This is a new list, so a list returned earlier by getGames() keeps its old contents.
    mGames = new ArrayList<Game>();
    mIsLoaded = false;
  }

  /**
   * Parse xml document. <br>
   * Parsed games are added to the games list.
   *
   * @param xml parse target xml data
   * @throws XmlPullParserException
   * @throws IOException
   */
  public void parseXml(String xml) throws XmlPullParserException,
      IOException {
    // Stays false if the parse throws. Games added before the failure remain in mGames.
    mIsLoaded = false;

    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(xml));

    // Tracks whether the cursor is inside <games>. A <game> outside it is rejected below.
    boolean hasGames = false;

    for (int currentType = parser.getEventType(); currentType != XmlPullParser.END_DOCUMENT; currentType = parser.next()) {

      switch (currentType) {
        // start document
        case XmlPullParser.START_DOCUMENT:
          NPLog.d("Platform", "Start document");
          break;
        // end document
        case XmlPullParser.END_DOCUMENT:
          NPLog.d("Platform", "End document");
          break;
        // Start tag
        case XmlPullParser.START_TAG:
          String startTagName = parser.getName();
          NPLog.d("Platform", "Start tag " + startTagName);

          // Any other tag at this level, such as <title> outside a <game>, is ignored.
          if (GAMES_DOCUMENT_GAMES_TAG.equals(startTagName)) {
            hasGames = true;
          } else if (GAMES_DOCUMENT_GAME_TAG.equals(startTagName)) {
            // game tag in games tag
            if (!hasGames) {
              throw new XmlPullParserException(
                  "game should be in games");
            }
            // The Game constructor advances the shared parser up to its own </game>. The next
            // parser.next() here therefore continues after that game.
            Game game = new Game(parser);
            mGames.add(game);

          }
          break;
        // end tag
        case XmlPullParser.END_TAG:
          String endTagName = parser.getName();
          NPLog.d("Platform", "End tag " + endTagName);

          if (GAMES_DOCUMENT_GAMES_TAG.equals(endTagName)) {
            // A second <games> block is accepted after this one closes, and its games are added to
            // the same list.
            hasGames = false;
          }
          break;
        // text
        case XmlPullParser.TEXT:
          String text = parser.getText();
          NPLog.d("Platform", "Text " + text);
          break;
      }
    }

    // Reached only when the whole document has parsed without an exception.
    mIsLoaded = true;
  }

  /**
   * Get game informations in document data.
   *
   * @return Game informations list.
   */
  public List<Game> getGames() {
    // Returns the live list, not a copy. A later parseXml() adds to what callers hold, until
    // clear() swaps it.
    return mGames;
  }

  /**
   * Game class contains game element data.
   */
  public class Game {

    private String mName = "";
    private String mTitle = "";
    private String mTitleTag = "";
    private String mImageUrl = "";
    private String mDescription = "";
    private Map<String, Device> mDevices = null;

    /**
     * Game constructor.<br>
     * Create game object based by game tag in document. <br>
     * Parsing stops at the end tag of game or at the end of the document.
     *
     * @param parser XmlPullParser
     * @throws XmlPullParserException
     * @throws IOException
     */
    public Game(XmlPullParser parser) throws XmlPullParserException,
        IOException {
      // Entered with the parser on the <game> start tag. Its "name" attribute is read first,
      // because the loop moves the cursor away. A missing attribute leaves mName null.
      mDevices = new HashMap<String, Device>();

      boolean isTitle = false;
      boolean isImageUrl = false;
      boolean isDescription = false;
      boolean hasDevices = false;

      // save attribute value in start tag
      mName = parser.getAttributeValue(null, GAMES_DOCUMENT_NAME_ATTR);

      // Starts with next() so the <game> tag itself is not handled again. Returns on </game>, or
      // stops at the end of the document.
      for (int currentType = parser.next(); currentType != XmlPullParser.END_DOCUMENT; currentType = parser.next()) {

        switch (currentType) {
          // Start tag
          case XmlPullParser.START_TAG:
            String startTagName = parser.getName();
            NPLog.d("Platform", "Start tag " + startTagName);

            if (GAMES_DOCUMENT_TITLE_TAG.equals(startTagName)) {

              isTitle = true;
              // Reset so a repeated <title> replaces the earlier value instead of appending to it.
              // mTitleTag below is null when the "tag" attribute is absent.
              mTitle = "";

              // save attribute value in start tag
              mTitleTag = parser.getAttributeValue(null,
                  GAMES_DOCUMENT_TAG_ATTR);
            } else if (GAMES_DOCUMENT_IMAGE_URL_TAG.equals(startTagName)) {

              isImageUrl = true;
              mImageUrl = "";
            } else if (GAMES_DOCUMENT_DESCRIPTION_TAG.equals(startTagName)) {

              isDescription = true;
              mDescription = "";
            } else if (GAMES_DOCUMENT_DEVICES_TAG.equals(startTagName)) {

              // devices tag in game tag
              hasDevices = true;
            } else if (GAMES_DOCUMENT_DEVICE_TAG.equals(startTagName)) {
              // A <device> that is not inside <devices> aborts the whole document parse.
              if (!hasDevices) {

                // device tag in devices tag
                throw new XmlPullParserException(
                    "device should be in devices");
              }
              // Device consumes tags up to its own </device>, so that end tag never reaches this
              // loop.
              Device device = new Device(parser);
              // Keyed by the device's "name" attribute. A later device with the same name replaces
              // the earlier one.
              mDevices.put(device.getOSName(), device);
            }
            break;
          // end tag
          case XmlPullParser.END_TAG:
            String endTagName = parser.getName();
            NPLog.d("Platform", "End tag " + endTagName);

            if (GAMES_DOCUMENT_TITLE_TAG.equals(endTagName)) {

              isTitle = false;

              // remove line feed
              mTitle = ApiUtilities.replaceLineFeed(mTitle.trim());
            } else if (GAMES_DOCUMENT_IMAGE_URL_TAG.equals(endTagName)) {

              isImageUrl = false;

              // remove line feed
              mImageUrl = ApiUtilities.replaceLineFeed(mImageUrl.trim());
            } else if (GAMES_DOCUMENT_DESCRIPTION_TAG.equals(endTagName)) {

              // Unlike title and image-url, the description is not trimmed, so surrounding
              // whitespace from the XML is kept.
              isDescription = false;

              // remove line feed
              mDescription = ApiUtilities.replaceLineFeed(mDescription);
            } else if (GAMES_DOCUMENT_DEVICES_TAG.equals(endTagName)) {

              hasDevices = false;
            } else if (GAMES_DOCUMENT_GAME_TAG.equals(endTagName)) {

              // Hands the parser back positioned on </game>.
              return;
            }
            break;
          // text data
          case XmlPullParser.TEXT:
            String text = parser.getText();
            NPLog.d("Platform", "Text " + text);

            // Text is appended because the parser may deliver one element's text in several TEXT
            // events. Text outside title, image-url and description is dropped.
            if (isTitle) {
              mTitle += text;
            } else if (isImageUrl) {
              mImageUrl += text;
            } else if (isDescription) {
              mDescription += text;
            }
            break;
        }
      }
    }

    /**
     * Get name of game data described in document.
     *
     * @return name of game data described in document.
     */
    public String getName() {
      return mName;
    }

    /**
     * Get title of game data described in document.
     *
     * @return title of game data described in document.
     */
    public String getTitle() {
      return mTitle;
    }

    /**
     * Get title-tag of game data described in document.
     *
     * @return title-tag of game data described in document.
     */
    public String getTitleTag() {
      return mTitleTag;
    }

    /**
     * Get image-url of game data described in document.
     *
     * @return image-url of game data described in document.
     */
    public String getImageUrl() {
      return mImageUrl;
    }

    /**
     * Get description of game data described in document.
     *
     * @return description of game data described in document.
     */
    public String getDescription() {
      return mDescription;
    }

    /**
     * Get device data described in document.
     *
     * @return device data described in document.
     */
    public Device getDevice() {
      // Only the entry named exactly "Android" is returned, or null if the game lists no such
      // device.
      return mDevices.get(GAMES_DOCUMENT_ANDROID_DEVICE_NAME);
    }

    /**
     * Device class contains device data.
     */
    public class Device {

      private String mName = "";
      private String mScheme = "";
      private String mDownloadUrl = "";

      /**
       * Device constructor. <br>
       * Parsing stops at the end tag of device or at the end of the document.
       *
       * @param parser XmlPullParser
       * @throws XmlPullParserException
       * @throws IOException
       */
      public Device(XmlPullParser parser) throws XmlPullParserException,
          IOException {
        // Entered on the <device> start tag. The name attribute is read before the loop moves the
        // cursor.
        boolean isScheme = false;
        boolean isDownloadUrl = false;

        // save attribute value in start tag
        mName = parser.getAttributeValue(null, GAMES_DOCUMENT_NAME_ATTR);

        for (int currentType = parser.next(); currentType != XmlPullParser.END_DOCUMENT; currentType = parser.next()) {

          switch (currentType) {
            // start tag
            case XmlPullParser.START_TAG:
              String startTagName = parser.getName();
              NPLog.d("Platform", "Start tag " + startTagName);

              if (GAMES_DOCUMENT_SCHEME_TAG.equals(startTagName)) {
                isScheme = true;
                // Reset so a repeated <scheme> replaces the earlier value rather than appending.
                mScheme = "";
              } else if (GAMES_DOCUMENT_DOWNLOAD_URL_TAG.equals(startTagName)) {
                isDownloadUrl = true;
                mDownloadUrl = "";
              }
              break;
            // end tag
            case XmlPullParser.END_TAG:
              String endTagName = parser.getName();
              NPLog.d("Platform", "End tag " + endTagName);

              if (GAMES_DOCUMENT_SCHEME_TAG.equals(endTagName)) {

                isScheme = false;

                // remove line feed
                mScheme = ApiUtilities.replaceLineFeed(mScheme.trim());
              } else if (GAMES_DOCUMENT_DOWNLOAD_URL_TAG.equals(endTagName)) {

                isDownloadUrl = false;

                // remove line feed
                mDownloadUrl = ApiUtilities
                    .replaceLineFeed(mDownloadUrl.trim());
              } else if (GAMES_DOCUMENT_DEVICE_TAG.equals(endTagName)) {

                // Returns with the parser on </device>, so the enclosing Game loop resumes after
                // it.
                return;
              }
              break;
            // text data
            case XmlPullParser.TEXT:
              String text = parser.getText();
              NPLog.d("Platform", "Text " + text);

              if (isScheme) {
                mScheme += text;
              } else if (isDownloadUrl) {
                mDownloadUrl += text;
              }
              break;
          }
        }
      }

      /**
       * Get device name of device data described in document.
       *
       * @return device name of device data described in document.
       */
      public String getOSName() {
        return mName;
      }

      /**
       * Get scheme of device data described in document.
       *
       * @return scheme of device data described in document.
       */
      public String getScheme() {
        return mScheme;
      }

      /**
       * Get download-url of device data described in document.
       *
       * @return download-url of device data described in document.
       */
      public String getDownloadUrl() {
        return mDownloadUrl;
      }
    }
  }
}
