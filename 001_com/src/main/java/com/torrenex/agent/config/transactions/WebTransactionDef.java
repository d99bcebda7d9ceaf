/*
 * Defines a transaction that matches web requests by URL and names them from a list of naming
 * elements. The url serves as the filter and as the automatic name, and it is serialized after the
 * superclass fields. The static getTransactionName walks the naming elements with a
 * WebTransactionEnvironment, which supplies the regex matcher, the url and the query string to the
 * elements that need them.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.naming.RegexGroupElement;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

public class WebTransactionDef extends WildcardTransactionDef
{
    private String url = "";

    @Override
    public WebTransactionPolicy getPolicy()
    {
        // The cast relies on the stored policy being a WebTransactionPolicy, the type that
        // createPolicy and setPolicy here supply.
        return (WebTransactionPolicy) super.getPolicy();
    }

    @BeanAccessor
    public void setPolicy(WebTransactionPolicy policy)
    {
        super.setPolicy(policy);
    }

    @Override
    protected Policy createPolicy()
    {
        return new WebTransactionPolicy();
    }

    @Override
    protected String getFilter()
    {
        return url;
    }

    @Override
    public void read(ProtocolContext context, DataInputStream dis) throws IOException
    {
        // Superclass fields come first and the url last; write uses the same order, so the two
        // must change together or the streams stop lining up.
        super.read(context, dis);
        url = dis.readUTF();
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream dos) throws IOException
    {
        super.write(context, dos);
        dos.writeUTF(url);
    }

    @Override
    public void initDefault()
    {
        // Appends to the existing element list: a literal "/" followed by a url-segments element
        // with its to-segment set to 3.
        List<NamingElement> elements = getNaming().getNamingElements();
        elements.add(new TextElement("/"));
        UrlSegmentsElement urlSegments = new UrlSegmentsElement();
        urlSegments.setToSegment(3);
        elements.add(urlSegments);
    }

    @Override
    public TransactionType getTransactionType()
    {
        return TransactionType.WEB;
    }

    @Override
    public String getAutomaticName()
    {
        return url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        String oldUrl = this.url;
        this.url = url;
        fireBeanChanged(oldUrl, url);
    }

    @Override
    protected boolean isUrlMatcher()
    {
        return true;
    }

    @Override
    protected boolean needsRegexGroup()
    {
        // Returns true as soon as any naming element is a RegexGroupElement; an empty list gives
        // false.
        for (NamingElement element : getNaming().getNamingElements())
        {
            if (element instanceof RegexGroupElement)
            {
                return true;
            }
        }
        return false;
    }

    public static String getTransactionName(List<NamingElement> elements, WebTransactionEnvironment environment)
    {
        StringBuilder retval = new StringBuilder();
        // Elements are applied in list order, each appending its part to one shared builder; the
        // three environment-aware kinds receive the environment, and every other kind goes through
        // commonAppendTransactionName.
        for (int i = 0; i < elements.size(); i++)
        {
            NamingElement element = elements.get(i);
            try
            {
                if (element instanceof RegexGroupElement)
                {
                    ((RegexGroupElement) element).appendName(retval, environment);
                }
                else if (element instanceof UrlSegmentsElement)
                {
                    ((UrlSegmentsElement) element).appendName(retval, environment);
                }
                else if (element instanceof UrlParameterElement)
                {
                    ((UrlParameterElement) element).appendName(retval, environment);
                }
                else
                {
                    commonAppendTransactionName(element, retval);
                }
            }
            catch (EnvironmentException ee)
            {
                // The failing element is passed on by its 1-based position, and the loop continues
                // with the next element, so the name is built from what the remaining elements
                // append.
                handleEnvironmentException(ee, environment, i + 1);
            }
        }
        return retval.toString();
    }

    /**
     * Per-request inputs for naming: the regex matcher for the url, the url itself and the raw
     * query string.
     */
    public static class WebTransactionEnvironment implements RegexGroupElement.TransactionEnvironment,
            UrlParameterElement.TransactionEnvironment, UrlSegmentsElement.TransactionEnvironment
    {
        private String queryString;
        private String url;
        private Matcher matcher;

        public WebTransactionEnvironment(Matcher matcher, String url, String queryString)
        {
            super();
            this.matcher = matcher;
            this.url = url;
            this.queryString = queryString;
        }

        @Override
        public Matcher getMatcher()
        {
            return matcher;
        }

        @Override
        public String getUrl()
        {
            return url;
        }

        @Override
        public String getQueryString()
        {
            return queryString;
        }

        @Override
        public String toString()
        {
            // For url "/shop" and query "id=7" this gives "/shop?id=7"; a null or empty query
            // gives just "/shop", with no trailing "?".
            if (queryString != null && !queryString.isEmpty())
            {
                return url + "?" + queryString;
            }
            else
            {
                return url;
            }
        }
    }
}
