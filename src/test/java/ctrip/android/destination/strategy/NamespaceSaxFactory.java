/*
 * Wraps the JDK's own Xerces SAX factory, forcing namespace awareness on every parser it returns
 * and passing feature reads and writes straight through to the wrapped factory.
 */
package ctrip.android.destination.strategy;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JVM's SAX parser is not namespace aware by default, unlike Android's, so androidsvg finds no
 * SVG element under Robolectric; the host rule installs this factory to parse as a device does.
 */
public class NamespaceSaxFactory extends SAXParserFactory {
    /**
     * Naming the implementation class with a null class loader loads the JDK factory directly. A
     * lookup through SAXParserFactory.newInstance() would return this class again once it is
     * installed.
     */
    private final SAXParserFactory jdk = SAXParserFactory.newInstance(
            "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Whatever was set on this wrapper itself, the parser comes from the wrapped factory with
        // namespaces switched on.
        jdk.setNamespaceAware(true);
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
