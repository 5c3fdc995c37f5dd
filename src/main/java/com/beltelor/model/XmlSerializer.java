/*
 * Converts objects to and from UTF-8 XML through a single XStream per serializer instance, created
 * on first use. setXmlConfig disables object references, permits the model package's types and
 * lets each model class register its aliases and attribute mappings. Writes can prepend the XML
 * declaration, and reads go through a buffered stream. XStream failures surface as
 * PersistException, except that a write failing on an IOException is rethrown as an IOException.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.voxilate.ptt.servlet.ExportResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class XmlSerializer {
    public final static String XML_DECLARATION_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Built with the platform default charset; an ASCII-compatible default yields the same bytes
     * as UTF-8 for this ASCII-only text.
     */
    private static final byte[] XML_DECLARATION_UTF8_BYTES = XML_DECLARATION_UTF8.getBytes();
    /**
     * Created lazily by getXStreamInstance and reused for every read and write on this serializer.
     */
    private XStream _xstream;

    static void setXmlConfig(XStream xstream) {
        // Objects that appear more than once are written out in full each time rather than as
        // references.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.allowTypesByWildcard(new String[] { "com.beltelor.model.*" });

        LoginResult.processAnnotations(xstream);
        Account.processAnnotations(xstream);
        Audio.processAnnotations(xstream);
        Contact.processAnnotations(xstream);
        Location.processAnnotations(xstream);
        Message.processAnnotations(xstream);

        ContactResolution.processAnnotations(xstream);
        Language.processAnnotations(xstream);
        AmbiguousRecipientException.processAnnotations(xstream);

        // Leaves stack traces out of serialized exceptions such as AmbiguousRecipientException.
        xstream.omitField(Throwable.class, "stackTrace");

        ExportResult.processAnnotations(xstream);
    }

    private void writeObjectInternal(Object object, OutputStream out, boolean declare) throws IOException, PersistException {
        XStream xstream = getXStreamInstance();
        Writer writer = new OutputStreamWriter(out, Charset.forName("UTF-8"));

        try {
            if (declare) {
                writer.write(XML_DECLARATION_UTF8);
            }

            xstream.toXML(object, writer);

            // Closing flushes the writer's buffered characters, without which the XML could be cut
            // short. It also closes the caller's stream.
            writer.close();
        } catch (XStreamException ex) {
            // Only an IOException cause becomes an IOException, carrying the cause's toString as
            // its message; every other XStream failure is wrapped in PersistException.
            if (ex.getCause() != null) {
                if (ex.getCause() instanceof IOException) {
                    // Rethrow as an IO exception so it is reported as an IO error
                    throw new IOException(ex.getCause().toString());
                }
            }

            throw new PersistException(ex);
        }
    }

    public void writeObject(Object object, OutputStream out) throws PersistException, IOException {
        writeObjectInternal(object, out, true);
    }

    public void writeObjectNoDeclaration(Object object, OutputStream out) throws PersistException, IOException {
        writeObjectInternal(object, out, false);
    }


    public Object readObject(InputStream in) throws PersistException {
        XStream xstream = getXStreamInstance();

        try {
            return xstream.fromXML(new BufferedInputStream(in, 2048));
        } catch (ClassCastException ex) {
            throw new PersistException(ex);
        } catch (XStreamException ex) {
            throw new PersistException(ex);
        }
    }

    private XStream getXStreamInstance() {
        if (_xstream == null) {
            _xstream = newXStreamInstance();
        }

        return _xstream;
    }

    private XStream newXStreamInstance() {
        // The replacer writes a dollar sign in class or field names as "--" and keeps an
        // underscore as a single "_" in XML names.
        XStream xstream = new XStream(new DomDriver("UTF-8", new XmlFriendlyReplacer("--", "_"))) {
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @SuppressWarnings("unchecked")
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        // Fields declared on Object itself are never written.
                        if (definedIn == Object.class) {
                            return false;
                        }

                        return super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };

        setXmlConfig(xstream);

        return xstream;
    }

    /**
     * Writes the raw declaration bytes for callers that build output themselves and then append
     * objects with writeObjectNoDeclaration.
     */
    public void writeDeclaration(OutputStream out) throws IOException {
        out.write(XML_DECLARATION_UTF8_BYTES);
    }
}
