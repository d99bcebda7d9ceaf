/*
 * Holds the RMI probe settings: whether calls are split, the address format used for splitting,
 * and whether client and server calls are recorded. loadScripts reads them from a ConfigNode tree
 * and detach reads them from a generic object. Both pass the split pair through applySplitSetting,
 * so a numeric split value sets both the flag and the type. attach writes the four values back,
 * each alongside its default, and equals and hashCode compare all four.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

/**
 * RMI probe configuration.
 */
public class RmiConfig extends BaseConfig
{
    private static final String SPLIT_KEY = "split";

    private static final String SPLIT_TYPE_KEY = "splitType";

    private static final String RECORD_CLIENT_KEY = "recordClient";

    private static final String RECORD_SERVER_KEY = "recordServer";

    /**
     * Default value for enabled attribute.
     */
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Default split type.
     */
    public static final AddressFormat DEFAULT_SPLIT_TYPE = AddressFormat.IP;

    private static final boolean DEFAULT_RECORD_CLIENT = true;

    private static final boolean DEFAULT_RECORD_SERVER = true;

    /**
     * Starts true, which is also the default that attach passes for split.
     */
    private boolean split = true;

    /**
     * RmiInterceptor copies this in setConfiguration, where it picks the format for call
     * splitting.
     */
    private AddressFormat splitType = DEFAULT_SPLIT_TYPE;

    private boolean recordClient = true;

    private boolean recordServer = true;

    /**
     * Returns the split.
     * 
     * @return split
     */
    public boolean getSplit()
    {
        return split;
    }

    /**
     * Sets the split.
     * 
     * @param split
     *            split
     */
    public void setSplit(final boolean split)
    {
        this.split = split;
    }

    /**
     * Returns the splitType.
     * 
     * @return splitType
     */
    public AddressFormat getSplitType()
    {
        return splitType;
    }

    /**
     * Sets the splitType.
     * 
     * @param splitType
     *            splitType
     */
    public void setSplitType(final AddressFormat splitType)
    {
        this.splitType = splitType;
    }

    /**
     * Returns the recordClient.
     * 
     * @return recordClient
     */
    public boolean getRecordClient()
    {
        return recordClient;
    }

    /**
     * Sets the recordClient.
     * 
     * @param recordClient
     *            recordClient
     */
    public void setRecordClient(final boolean recordClient)
    {
        this.recordClient = recordClient;
    }

    /**
     * Returns the recordServer.
     * 
     * @return recordServer
     */
    public boolean getRecordServer()
    {
        return recordServer;
    }

    /**
     * Sets the recordServer.
     * 
     * @param recordServer
     *            recordServer
     */
    public void setRecordServer(final boolean recordServer)
    {
        this.recordServer = recordServer;
    }

    /**
     * Loads config from configuration tree.
     * 
     * @see com.torrenex.agent.base.flags.BaseConfig#loadScripts(ConfigNode)
     */
    @Override
    public void loadScripts(final ConfigNode domTree) throws IOException
    {
        super.loadScripts(domTree);
        // The current flag is turned into text so that a missing attribute parses back to the same
        // value, for example true becomes "true" and then true again.
        String splitStr = Boolean.toString(split);
        String splitTypeStr = "";
        // The split value is read first because applySplitSetting may replace the type text with
        // it.
        splitStr = domTree.getAttribute(SPLIT_KEY, splitStr);
        splitTypeStr = domTree.getAttribute(SPLIT_TYPE_KEY, splitTypeStr);
        applySplitSetting(splitStr, splitTypeStr);

        // The current field values act as the defaults when an attribute is absent.
        recordClient = domTree.getBoolean(RECORD_CLIENT_KEY, recordClient);
        recordServer = domTree.getBoolean(RECORD_SERVER_KEY, recordServer);
    }

    /**
     * Loads config from object.
     * 
     * @see com.torrenex.agent.base.flags.BaseConfig#detach(java.lang.Object)
     */
    @Override
    public void detach(final Object o)
    {
        String splitStr = Boolean.toString(split);
        String splitTypeStr = "";
        // Reads in the same order as loadScripts, but through BaseConfig's object accessors
        // instead of the node tree.
        splitStr = getAttribute(o, SPLIT_KEY, splitStr);
        splitTypeStr = getAttribute(o, SPLIT_TYPE_KEY, splitTypeStr);
        applySplitSetting(splitStr, splitTypeStr);

        recordClient = getBooleanAttribute(o, RECORD_CLIENT_KEY, recordClient);
        recordServer = getBooleanAttribute(o, RECORD_SERVER_KEY, recordServer);
    }

    /**
     * Turns the split text into the flag and the type. "true" or "TRUE" gives true, any other
     * non-digit text such as "yes" gives false, and a text starting with a digit takes the legacy
     * branch. The current splitType is passed as the second argument to AddressFormat.fromValue.
     */
    private void applySplitSetting(String splitStr, String splitTypeStr)
    {
        // A numeric split value is a legacy form: '0' turns splitting off and
        // the value itself is used as the split type.
        if (splitStr.length() > 0 && Character.isDigit(splitStr.charAt(0)))
        {
            // Only the first character counts, so "3" gives true while "0" and "05" give false.
            split = splitStr.charAt(0) != '0';
            splitTypeStr = splitStr;
        }
        else
        {
            split = Boolean.parseBoolean(splitStr);
        }
        splitType = AddressFormat.fromValue(splitTypeStr, splitType);
    }

    /**
     * Saves config to object.
     * 
     * @see com.torrenex.agent.base.flags.BaseConfig#attach(java.lang.Object)
     */
    @Override
    public void attach(final Object o)
    {
        setBooleanAttributeIfChanged(o, SPLIT_KEY, split, true);
        // The split type is compared through its key string against the key of the IP default.
        setAttributeIfChanged(o, SPLIT_TYPE_KEY, splitType.getKey(), DEFAULT_SPLIT_TYPE.getKey());

        setBooleanAttributeIfChanged(o, RECORD_CLIENT_KEY, recordClient, true);
        setBooleanAttributeIfChanged(o, RECORD_SERVER_KEY, recordServer, true);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof RmiConfig))
        {
            return false;
        }

        final RmiConfig configuration = (RmiConfig) o;

        // All four settings must match; the BaseConfig state is not compared here.
        if (recordClient != configuration.recordClient)
        {
            return false;
        }
        if (recordServer != configuration.recordServer)
        {
            return false;
        }
        if (split != configuration.split)
        {
            return false;
        }
        if (splitType != configuration.splitType)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        // Seeds with the split type's hash, then folds in each boolean as 1 or 0 with the usual
        // multiply-by-31 step. For example, IP with all three flags true gives
        // ((h*31+1)*31+1)*31+1.
        result = splitType.hashCode();
        result = 31 * result + (split ? 1 : 0);
        result = 31 * result + (recordClient ? 1 : 0);
        result = 31 * result + (recordServer ? 1 : 0);
        return result;
    }
}
