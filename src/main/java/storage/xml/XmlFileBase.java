package storage.xml;

import app.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Subclasses register their tags, name a root tag and a version, and parse or write the elements;
 * this class handles the streams and the root check.
 */
public abstract class XmlFileBase {

    // The file reader handle
    public FileReader _reader;

    // The file writer handle
    public FileWriter _writer;

    // The file stream to read the XML file
    public XmlPullParser parser;

    // The file stream to write the XML file
    public XmlSerializer serializer;

    // The file version
    public double _version;

    // Last parsed text
    public String lastText;

    // set of TAGS used in the Xml file
    public Map<String, Integer> _mapTags;

    // set of TAGS used by tag ID
    public Map<Integer, String> _tagToName;

    // The logger
    public Logger _logger;

    /**
     * Basic constructor to create a structure file.
     * 
     * @param logger Object used to display debug trace
     */
    public XmlFileBase(Logger logger) {
        // reset variables
        this._logger = logger;

        // Only the handles are cleared here; the tag maps stay null until openRead or openWrite.
        reset();
    }

    /**
     * Method to read the file.
     * 
     * @param fileName File name to be read
     * @throws XmlFileException Any exception happened parsing the XML file
     */
    public void readFile(String fileName) throws XmlFileException {
        // The streams are closed even when parsing fails, and a cleanup error replaces the parse
        // error.
        try {
            // initialize the file for the read
            openRead(fileName);

            // read the file
            parseDocument(fileName);
        } finally {
            cleanup();
        }
    }

    /**
     * Method to open the read stream.
     * 
     * @param fileName File name to be read
     * @throws XmlFileException Any exception happened creating the XML file stream
     */
    public void openRead(String fileName) throws XmlFileException {

        if (_logger != null) {
            _logger.debug("XMLFileBase.initRead: IN; file ='%s'", fileName);
        }

        // create the data structures
        _mapTags = new HashMap<String, Integer>();
        // Fresh maps are built on every open, so registerTags() must register every tag each time.
        _tagToName = new HashMap<Integer, String>();

        // register the Tags
        registerTags();

        // reset variables
        reset();

        // create the reader
        try {
            // reset() above cleared any previous reader without closing it.
            _reader = new FileReader(fileName);
            if (_logger != null) {
                _logger.debug("XMLFileBase.initRead: reader created'");
            }
        } catch (FileNotFoundException e) {
            throw new XmlFileException(e.getMessage(), e);
        }

        try {
            // create a new file stream
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName() returns the local name, which is what the tag map is
            // keyed by.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(new BufferedReader(_reader));

            if (_logger != null) {
                _logger.debug("XMLFileBase.initRead: XML reader initialized'");
            }
        } catch (XmlPullParserException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }

    /**
     * Method to open the write stream.
     * 
     * @param fileName File name to be written
     * @throws XmlFileException Any exception happened creating the XML file stream
     */
    public void openWrite(String fileName) throws XmlFileException {

        if (_logger != null) {
            _logger.debug("XMLFileBase.initWrite: IN; file ='%s'", fileName);
        }

        // create the data structures
        _mapTags = new HashMap<String, Integer>();
        _tagToName = new HashMap<Integer, String>();

        // register the Tags
        registerTags();

        // reset variables
        reset();

        // create the writer
        try {
            // Creating the writer truncates an existing file before anything is serialized.
            _writer = new FileWriter(fileName);
            if (_logger != null) {
                _logger.debug("XMLFileBase.initWrite: writer created'");
            }
        } catch (IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }

        try {
            // create a new file stream
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            serializer = factory.newSerializer();
            serializer.setOutput(new BufferedWriter(_writer));

            if (_logger != null) {
                _logger.debug("XMLFileBase.initWrite: XML writer initialized'");
            }
        } catch (XmlPullParserException | IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }

    /**
     * Method to cleanup all requires variables.
     * 
     * @throws XmlFileException Any exception happened closing the file streams
     */
    public final void cleanup() throws XmlFileException {
        // close the Input stream
        try {
            // Both are closed when set, so a read followed by a write without reset closes both;
            // the handles are not cleared afterwards.
            if (_reader != null) {
                _reader.close();
            }
            if (_writer != null) {
                _writer.close();
            }
            if (_logger != null) {
                _logger.debug("XMLFileBase.cleanup: file closed'");
            }
        } catch (IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }

    /**
     * Reset all variables
     */
    public void reset() {
        // Nulls the handles without closing them; call cleanup() first when streams are open.
        _reader = null;
        _writer = null;
        parser = null;
        serializer = null;
        _version = 0;
        lastText = "";
    }

    /**
     * Method to log traces to debug console
     * 
     * @param message Message to display
     */
    public void log(String message) {
        if (_logger != null) {
            _logger.debug(message);
        }
    }

    /**
     * Method that write the XML structure to the file.
     * 
     * @throws XmlFileException Any exception happened writing the XML file
     */
    public void write() throws XmlFileException {
        int tag;

        if (_logger != null) {
            _logger.debug("XMLFileBase.writeXml: IN");
        }

        // write the XML to the file
        try {
            // openWrite() must be called first, or serializer is null.
            serializer.startDocument("UTF-8", null);

            tag = getRootTag();
            // tagNameOf returns null for an unregistered root tag, which the serializer will not
            // accept.
            serializer.startTag(null, tagNameOf(tag));

            // Save the file version
            serializer.attribute(null, "version", String.valueOf(getVersion()));

            // write my content
            writeContent(serializer);

            // The root is closed with the same tag, so writeContent must close every tag it opens.
            serializer.endTag(null, tagNameOf(tag));

            serializer.endDocument();
            serializer.flush();
        } catch (IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }

        if (_logger != null) {
            _logger.debug("XMLFileBase.writeXml: OUT");
        }
    }

    /**
     * Method to parse the read XML and loads the information to the file object.
     * 
     * @param fileName File name to be read
     * @throws XmlFileException Any exception happened parsing the XML file
     */
    public void parseDocument(String fileName) throws XmlFileException {
        if (_logger != null) {
            _logger.debug("XMLFileBase.parseXml: IN");
        }

        try {
            int eventType = parser.getEventType();

            // parse the file
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only start tags are passed on; text, end tags and other events are skipped here.
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The root is checked on every start tag, so parseElement must consume all
                        // nested elements of the root itself, or the first child fails this check.
                        checkRoot(fileName);

                        parseElement(parser);
                        break;

                    default:
                        // ignore others
                }

                // get next element
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }

        if (_logger != null) {
            _logger.debug("XMLFileBase.parseXml: OUT");
        }
    }

    /**
     * Method to check if the root was correctly parsed
     * 
     * @throws XmlFileException The root tag or the version is not valid
     */
    public void checkRoot(String fileName) throws XmlFileException {
        // An unregistered name gives -1, which never matches a root tag registered with a
        // non-negative ID.
        int tag = tagIdOf(parser);
        if (tag != getRootTag()) {
            throw new XmlFileException("The file '" + fileName + "' does not have a valid format.");
        }

        if (_logger != null) {
            _logger.debug("XMLFileBase.checkRoot: Root found");
        }

        // check the version
        String value = parser.getAttributeValue(null, "version");
        // A missing or unparsable version counts as 0.
        if (value == null) {
            value = "0";
        }

        try {
            _version = Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            // invalid version
            _version = 0;
        }

        // Only the integer part is compared: file 2.9 is accepted by application 2.0 and 2.1, and
        // file 1.9 is rejected by application 2.0. A newer file always passes.
        if ((int) _version < (int) getVersion()) {
            throw new XmlFileException("Version of XML file is not valid for application.\n(Application: '"
                    + getVersion() + "', File: '" + _version + "')");
        }

        if (_logger != null) {
            _logger.debug("XMLFileBase.checkRoot: version ok");
        }
    }

    /**
     * Method to parse any valid XML element of current tag.
     * 
     * @param parser XML pull parser to read the XML element data
     */
    public abstract void parseElement(XmlPullParser parser) throws XmlFileException;

    /**
     * Returns the file version.
     * 
     * @return File version
     */
    public abstract double getVersion();

    /**
     * Method to register the supported TAGs for the current object.
     */
    public abstract void registerTags();

    /**
     * Method to write the XML content of the file. Should be overwrite for all those children on
     * this class.
     * 
     * @param s XML stream serializer
     */
    public void writeContent(XmlSerializer s) throws XmlFileException {
        // empty ...
    }

    /**
     * Returns the tag ID of the current element of the parser object.
     */
    public int tagIdOf(XmlPullParser parser) {
        // Unknown tag names map to -1 instead of throwing.
        Integer tagId = _mapTags.get(parser.getName());
        if (tagId == null) {
            return -1;
        }

        return tagId;
    }

    /**
     * Returns the tag name of the given tagId.
     */
    public String tagNameOf(int tagId) {
        return _tagToName.get(tagId);
    }

    /**
     * Method to return the tag ID of the root of the XML file.
     * 
     * @return Tag ID of the root of the XML file.
     */
    public abstract int getRootTag();

    /**
     * Method to add a new Tag and the mapping to the current map of tags.
     * 
     * @param tagName Name of the tag
     * @param tagId Numeric ID of the tag
     */
    public void registerTag(String tagName, int tagId) {
        // A duplicate name or ID overwrites the earlier mapping in that map only, so the two maps
        // can disagree.
        _mapTags.put(tagName, tagId);
        _tagToName.put(tagId, tagName);
    }

    /**
     * Method to skip the current element including all its nested elements.
     * 
     * @param parser Parser stream input pull object
     * @throws XmlFileException Any exception happened reading the XML file
     */
    public void skipElement(XmlPullParser parser) throws XmlFileException {
        try {
            // Called on a start tag, depth counts nested opens; the matching end tag drives it to
            // -1 and stops the loop, leaving the parser on that end tag.
            int tagDepth = 0;
            int eventType = parser.getEventType();
            boolean doFinish = false;

            while (!doFinish && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagDepth++;
                        break;
                    case XmlPullParser.END_TAG:
                        doFinish = --tagDepth < 0;
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new XmlFileException(e.getMessage(), e);
        }
    }
}
