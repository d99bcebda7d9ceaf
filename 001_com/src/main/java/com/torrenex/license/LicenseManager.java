/*
 * Holds the license keys, persists them in a one-column configuration table, and meters how many
 * VMs may hold a license at once. postConstruct creates the table and loads it. reloadKeys,
 * updateKeys and findConfigSource each end in refreshLicense, which re-summarizes the keys through
 * LicenseKeys, stores the limit and development flag, and notifies listeners when the limit
 * changes. Table rows hold plain key text, while the in-memory list holds the reversible base-36
 * form from encodeKey and is decoded on every read. The key list, limit and checked-out VM set
 * share the instance monitor.
 */
package com.torrenex.license;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.b.inbox.InboxNotifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.util.SqlDialect;
import com.welneria.framework.lifecycle.Lifecycle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;

@Singleton
public class LicenseManager extends DatabaseAccess implements Lifecycle
{
    /**
     * Table and column names are kept in encodeKey form and decoded each time SQL is built.
     */
    private static final String ENCRYPTED_TABLE_NAME =
        "1x881xtb1sot1u9l1tou1vv11vu91to01u9x1sox1xu71x8m";
    private static final String ENCRYPTED_COLUMN_NAME =
        "1yeq1tvn1tvb1rwl1uvc1ym71uuu1rw91tvr1tvf1yfg";
    
    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    
    /**
     * Alias of LOG used for all of this class's messages.
     */
    private static final Logger LOG2 = LOG;

    /**
     * Integer.MAX_VALUE means unlimited.
     */
    @GuardedBy("this") private int licenseLimit;
    /**
     * Volatile so isDevelopmentMode can read it without taking the monitor.
     */
    private volatile boolean development;
    /**
     * VMs currently counted against the limit; while the limit is unlimited, acquireLicense adds
     * none.
     */
    @GuardedBy("this") private Set<VM> checkedOutVms = new HashSet<VM>();
    /**
     * Synchronized so listeners can be added from any thread; the linked set keeps registration
     * order, which is the notification order.
     */
    private Set<LicenseListener> listeners = Collections.synchronizedSet(new LinkedHashSet<LicenseListener>());
    // keys are held in memory in encoded form
    @GuardedBy("this") private List<String> keys = new ArrayList<String>();
    @Inject private InboxNotifier dbConnector;

    @Override
    public void postConstruct()
    {
        executeTaskSafely(ConnectionKind.CONFIG, new UpdateTask()
        {
            @Override
            public void execute(Connection connection) throws Exception
            {
                Statement statement = connection.createStatement();
                SqlDialect.getInstance().createTable(statement, decodeConfigValue(ENCRYPTED_TABLE_NAME) + "(" + 
                    decodeConfigValue(ENCRYPTED_COLUMN_NAME) + " VARCHAR(1000) NOT NULL)");
                statement.close();
            }
        });
        // Loads existing rows and computes the first limit, with log messages.
        reloadKeys();
    }

    /**
     * Deletes every stored key row, then reloads, which leaves the key list empty and recomputes
     * the limit.
     */
    public void findConfigSource()
    {
        executeTaskSafely(ConnectionKind.CONFIG, new UpdateTask()
        {
            @Override
            public void execute(Connection connection) throws Exception
            {
                Statement statement = connection.createStatement();
                statement.executeUpdate("delete from " + decodeConfigValue(ENCRYPTED_TABLE_NAME));
                statement.close();
            }
        });
        reloadKeys();
    }

    private void reloadKeys()
    {
        List<String> info = query(ConnectionKind.CONFIG, new QueryTask<List<String>>()
        {
            @Override
            public List<String> call(Connection connection) throws Exception
            {
                List<String> info = new ArrayList<String>();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("select * from " + decodeConfigValue(ENCRYPTED_TABLE_NAME));
                while (resultSet.next())
                {
                    // Rows arrive as plain text and are encoded before being kept in memory.
                    info.add(encodeConfigValue(resultSet.getString(1)));
                }
                resultSet.close();
                statement.close();
                return info;
            }
        });
        // The list is replaced under the monitor so readers never see it half-filled.
        synchronized (this)
        {
            keys.clear();
            keys.addAll(info);
        }
        refreshLicense(true);
    }

    public void addListener(LicenseListener listener)
    {
        listeners.add(listener);
    }

    /**
     * A VM already counted, or an unlimited license, gets true without a new entry. Otherwise a
     * slot is taken while fewer than licenseLimit are used: with limit 2 and two VMs held, a third
     * is denied.
     */
    public synchronized boolean acquireLicense(VM vm)
    {
        if (checkedOutVms.contains(vm) || licenseLimit == Integer.MAX_VALUE)
        {
            return true;
        }
        else if (licenseLimit - checkedOutVms.size() > 0)
        {
            checkedOutVms.add(vm);
            LOG2.debug("License available for " + vm.getVerbose() + ", " + checkedOutVms.size() + " out of " + licenseLimit + " licenses used");
            return true;
        }
        else
        {
            LOG2.warn("License denied for " + vm.getVerbose() + ", maximum license count of " + licenseLimit + " is exceeded");
            return false;
        }
    }

    public synchronized void releaseLicense(VM vm)
    {
        // Logs only in limited mode, matching the counting in acquireLicense.
        if (checkedOutVms.remove(vm) && licenseLimit < Integer.MAX_VALUE)
        {
            LOG2.debug("License released for " + vm.getVerbose() + ", " + checkedOutVms.size() + " out of " + licenseLimit + " licenses used");
        }
    }

    public synchronized void releaseAll()
    {
        checkedOutVms.clear();
    }

    /**
     * Any permanent generation-2 key makes this false. Otherwise at least one key is needed and
     * development mode must be off.
     */
    public synchronized boolean isLicensed()
    {
        for (String key : keys)
        {
            if (decodeKey(key).startsWith("F-2"))
            {
                return false;
            }
        }
        return keys.size() > 0 && !isDevelopmentMode();
    }

    public boolean isDevelopmentMode()
    {
        return development;
    }

    /**
     * Run without messages; a timed key passing its expiry drops out of the summary and changes
     * the limit, which is reported as expiry.
     */
    public void checkExpiry()
    {
        if (refreshLicense(false))
        {
            LOG2.warn("License key has expired.");
        }
    }

    /**
     * Returns whether the limit changed.
     */
    private boolean refreshLicense(boolean showMessages)
    {
        boolean changed = false;
        synchronized (this)
        {
            // Validation drops expired and invalid keys, so the limit counts only currently valid
            // ones; getKeys re-enters the monitor already held.
            LicenseKeys.LicenseSummary summary = LicenseKeys.summarize(getKeys(), true, showMessages ? LOG2 : null);
            changed = summary.getLicenseCount() != licenseLimit;
            licenseLimit = summary.getLicenseCount();
            development = summary.getFallback();
            if (showMessages)
            {
                if (development)
                {
                    LOG2.info("DEVELOPMENT MODE");
                }
                else if (summary.getPermanent())
                {
                    LOG2.warn("Found a permanent license key");
                }
                else
                {
                    LOG2.warn("No permanent license key was found");
                }
            }
        }
        // Listeners run after the monitor is released, so a callback does not hold this lock.
        if (changed)
        {
            for (LicenseListener listener : listeners)
            {
                listener.onLicenseChanged();
            }
        }
        return changed;
    }

    public synchronized List<String> getKeys()
    {
        List<String> result = new ArrayList<String>(keys.size());
        for (String key : keys)
        {
            result.add(decodeKey(key));
        }
        return result;
    }

    /**
     * The monitor is held across the table update and the refresh, so no other caller sees the
     * list and limit out of step. Removals happen before additions, and a key whose key part is
     * already present is not added again.
     */
    public void updateKeys(final List<String> keysToRemove, final List<String> keysToAdd)
    {
        if (keysToRemove.isEmpty() && keysToAdd.isEmpty())
        {
            return;
        }
        synchronized (this)
        {
            executeTaskSafely(ConnectionKind.CONFIG, new UpdateTask()
            {
                @Override
                public void execute(Connection connection) throws Exception
                {
                    PreparedStatement deleteStatement = connection.prepareStatement(
                        "delete from " + decodeConfigValue(ENCRYPTED_TABLE_NAME) + 
                        " where " + decodeConfigValue(ENCRYPTED_COLUMN_NAME) + " = ?");
                    PreparedStatement insertStatement = connection.prepareStatement(
                        "insert into " + decodeConfigValue(ENCRYPTED_TABLE_NAME) + " (" + decodeConfigValue(ENCRYPTED_COLUMN_NAME) + ")" + " values (?)");
                    synchronized (LicenseManager.this)
                    {
                        for (String key : keysToRemove)
                        {
                            int index = indexOfKey(key);
                            if (index > -1)
                            {
                                // The table holds plain text, so the stored entry (with any
                                // description) is decoded to build the delete parameter.
                                String encryptedKey = decodeConfigValue(keys.get(index));
                                keys.remove(index);
                                deleteStatement.setString(1, encryptedKey);
                                deleteStatement.execute();
                            }
                        }
                        for (String key : keysToAdd)
                        {
                            if (indexOfKey(key) == -1)
                            {
                                keys.add(encodeConfigValue(key));
                                // The table gets the plain key, while memory keeps the encoded
                                // copy added just above.
                                insertStatement.setString(1, key);
                                insertStatement.execute();
                            }
                        }
                    }

                    deleteStatement.close();
                    insertStatement.close();
                }
            });
            refreshLicense(true);
        }
    }

    /**
     * Matches on the key part up to and including the tab: both "K1\tnote" and "K1" search for
     * stored entries beginning with "K1\t". Returns the first index, or -1.
     */
    private synchronized int indexOfKey(String key)
    {
        int desc = key.indexOf('\t');
        String keyWithoutDescription = desc > -1 ? key.substring(0, desc + 1) : key + '\t';
        for (int i = 0; i < keys.size(); i++)
        {
            if (decodeKey(keys.get(i)).startsWith(keyWithoutDescription))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pairs each byte b1 with its mirror b2 from the other end and packs them as x =
     * (b1+b2+127)*256 + (b1-b2+127), written as four zero-padded base-36 digits. For "AB" the
     * first pair is 65 and 66: x = 258*256 + 126 = 66174.
     */
    private static String encodeKey(String key)
    {
        StringBuilder sb = new StringBuilder();
        byte[] keyBytes = key.getBytes();
        for (int i = 0; i < keyBytes.length; i++)
        {
            byte b1 = keyBytes[i];
            byte b2 = keyBytes[key.length() - (i + 1)];
            int x = (((b1 + b2 + 127) * 256) + (b1 - b2 + 127));
            String s = Integer.toString(x, 36);
            switch (s.length())
            {
                case 1:
                    sb.append('0');
                    sb.append('0');
                    sb.append('0');
                    sb.append(s);
                    break;
                case 2:
                    sb.append('0');
                    sb.append('0');
                    sb.append(s);
                    break;
                case 3:
                    sb.append('0');
                    sb.append(s);
                    break;
                default:
                    sb.append(s);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Reverses encodeKey four characters at a time: x/256 plus x%256 equals 2*b1+254. For 66174
     * that is 258 + 126 - 254 = 130, halved to 65 ('A'). The input length must be a multiple of
     * four; the array is sized generously, and only j bytes are used.
     */
    private static String decodeKey(String encryptedKey)
    {
        byte[] keyBytes = new byte[encryptedKey.length() / 2];

        int j = 0;
        for (int i = 0; i < encryptedKey.length(); i += 4)
        {
            String s = encryptedKey.substring(i, i + 4);
            int x = Integer.parseInt(s, 36);
            int b1 = x / 256;
            int b2 = x % 256;
            keyBytes[j++] = (byte)(((b1 + b2) - 127 * 2) / 2);
        }
        return new String(keyBytes, 0, j);
    }

    static String decodeConfigValue(String encoded)
    {
        return decodeKey(encoded);
    }

    static String encodeConfigValue(String value)
    {
        return encodeKey(value);
    }
}
