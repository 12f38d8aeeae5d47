package com.ibm.ws.httpcomponents.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;
import com.ibm.wsspi.genericbnf.HeaderField;

import java.util.List;
import java.util.NoSuchElementException;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

/**
 * Internal implementation of an Apache header iterator managing a list of
 * internal NIO BNF HeaderField objects.
 */
@TraceOptions(traceGroups = { "HttpClient" }, traceGroup = "", messageBundle = "com.ibm.ws.httpcomponents.internal.resources.httpclientmessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "tc", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class HeaderIterImpl implements HeaderIterator {
    /** Trace component for this class */
    private static final TraceComponent tc = Tr.register(HeaderIterImpl.class);

    /** List of NIO headers to manage */
    private List<HeaderField> headers = null;
    /** Index of the next element to process */
    private int index = 0;
    /** Size limit of the header list */
    private int max = 0;
    /** Charset used for the String conversion of header values */
    private String elemCharset = null;

    /**
     * Object constructor.
     * 
     * @param list
     * @param charset
     */
    public HeaderIterImpl(List<HeaderField> list, String charset) {
        // The list is kept by reference and its size is fixed here, so headers added later are not
        // iterated.
        this.headers = list;
        this.elemCharset = charset;
        // A null list gives an iterator with no elements.
        if (null != list) {
            this.max = list.size();
        }
    }

    /*
     * @see org.apache.http.HeaderIterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return this.index < this.max;
    }

    /*
     * @see org.apache.http.HeaderIterator#nextHeader()
     */
    @Override
    public Header nextHeader() {
        if (!hasNext()) {
            // This follows the Iterator contract: calling past the end throws instead of returning
            // null.
            throw new NoSuchElementException();
        }
        // Each call wraps the field in a new HeaderImpl, so values are decoded separately per
        // returned header.
        Header rc = new HeaderImpl(this.headers.get(this.index), this.elemCharset);
        this.index++;
        return rc;
    }

    /*
     * @see java.util.Iterator#next()
     */
    @Override
    public Object next() {
        return nextHeader();
    }

    /*
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        // The iterator is read-only, so headers cannot be removed through it.
        throw new UnsupportedOperationException();
    }

}
