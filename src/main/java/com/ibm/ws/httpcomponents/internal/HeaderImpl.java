package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;
import com.ibm.wsspi.genericbnf.HeaderField;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeaderValueParser;

/**
 * Internal implementation of an Apache header object. This is a simple wrapper
 * around an internal NIO BNF HeaderField object.
 */
@TraceOptions(traceGroups = { "HttpClient" }, traceGroup = "", messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "tc", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class HeaderImpl implements Header {
    /** Trace component for this class */
    private static final TraceComponent tc = Tr.register(HeaderImpl.class);

    /** Empty element array used when the header has no value */
    private static final HeaderElement[] EMPTY_ELEMS = new HeaderElement[] {};

    /** Internal NIO BNF header field object */
    private HeaderField header = null;

    /** Internal string storage of the character encoding */
    private String elemCharset = null;
    /** Internal string storage of the header value */
    private String value = null;
    /** Internal HeaderElement array for the header, only set via getElements() */
    private HeaderElement[] elems = null;

    /**
     * Object constructor.
     * 
     * @param field The NIO BNF HeaderField object to map to
     * @param charset The string charset to use for String conversions
     */
    public HeaderImpl(HeaderField field, String charset) {
        // Nothing is converted here. The value and elements are computed on first use and then
        // cached.
        this.header = field;
        this.elemCharset = charset;
    }

    /*
     * @see org.apache.http.Header#getElements()
     */
    @Override
    public HeaderElement[] getElements() throws ParseException {
        // The elements are parsed at most once per header object. Later calls return the same
        // array.
        if (null != this.elems) {
            return this.elems;
        }
        getValue();
        if (null == this.value) {
            // A missing value yields the shared empty array, never null.
            this.elems = EMPTY_ELEMS;
        } else {
            // A null parser argument selects BasicHeaderValueParser's default instance.
            this.elems = BasicHeaderValueParser.parseElements(this.value, null);
        }
        return this.elems;
    }

    /*
     * @see org.apache.http.Header#getName()
     */
    @Override
    public String getName() {
        return this.header.getName();
    }

    /*
     * @see org.apache.http.Header#getValue()
     */
    @Override
    public String getValue() {
        // The conversion happens once. Later calls return the cached string even if the underlying
        // field changes.
        if (null != this.value) {
            return this.value;
        }
        if (null == this.elemCharset) {
            // use the default encoding for String conversion
            this.value = this.header.asString();
        } else {
            // use the specified conversion as a string
            try {
                // The raw bytes are decoded with the charset named at construction.
                this.value = new String(this.header.asBytes(), this.elemCharset);
            } catch (UnsupportedEncodingException uee) {
                // charset bad
                if (null != HeaderImpl.tc && HeaderImpl.tc.isEventEnabled()) {
                    // An unknown charset name does not fail the call. It falls back to asString,
                    // and because the result is cached, this event is traced only once per header.
                    Tr.event(HeaderImpl.tc, "Unsupported charset attempted; " + this.elemCharset);
                }
                // we'll have to live with the default then
                this.value = this.header.asString();
            }
        }
        return this.value;
    }

}
