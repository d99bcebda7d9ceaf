package com.torrenex.persistence;

import com.welneria.framework.xml.EncodingType;
import com.welneria.framework.xml.XmlBeanCodec;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Singleton;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.util.SqlDialect;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

@Singleton
public class XmlBeanStore extends DatabaseAccess {

    /**
     * Holds one table name per class, and the loader creates the table on the first request. When
     * creation fails the loader throws, Guava caches no entry, and the next request for that class
     * tries to create the table again.
     */
    private LoadingCache<Class, String> tableNames = CacheBuilder.newBuilder().build(new CacheLoader<Class, String>() {

        @Override
        public String load(@NotNull Class key) throws Exception {
            String name = createTable(key);
            if (name == null) {
                throw new Exception("could not create table for " + key.getSimpleName());
            }
            return name;
        }

    });

    public <T extends AbstractXmlBean> T findById(final Class<T> clazz, final long id) {
        return findByIdInTable(clazz, getTableName(clazz), id);
    }

    /**
     * Returns null when tableName is null, when no row has the id, or when its content is empty.
     * The id is bound as a parameter, but the table name is joined into the SQL text.
     */
    public <T extends AbstractXmlBean> T findByIdInTable(final Class<T> clazz, final String tableName, final long id) {
        T result = null;
        if (tableName != null) {
            String xml = query(ConnectionKind.CONFIG, new QueryTask<String>("could not load xml bean " + clazz.getSimpleName()) {

                @Override
                public String call(Connection connection) throws Exception {
                    String result = null;
                    try (PreparedStatement st = connection.prepareStatement("select content from " + tableName + " where id=?")) {
                        st.setLong(1, id);
                        try (ResultSet set = st.executeQuery()) {
                            if (set.next()) {
                                result = set.getString("content");
                            }
                        }
                    }
                    return result;
                }
            });
            // If no row matched, xml is null here and fromXml returns null.
            result = fromXml(clazz, xml, id);
        }
        return result;
    }

    public <T extends AbstractXmlBean> List<T> findAll(final Class<T> clazz) {
        return findAllInTable(clazz, getTableName(clazz));
    }

    /**
     * A null tableName gives an immutable empty list. The empty list passed to QueryTask is the
     * other value this method can return without any rows.
     */
    public <T extends AbstractXmlBean> List<T> findAllInTable(final Class<T> clazz, final String tableName) {
        if (tableName != null) {
            return query(ConnectionKind.CONFIG, new QueryTask<List<T>>("could not list xml beans " + clazz.getSimpleName(), Collections.<T> emptyList()) {

                @Override
                public List<T> call(Connection connection) throws Exception {
                    List<T> result = new ArrayList<>();
                    try (PreparedStatement st = connection.prepareStatement("select content, id from " + tableName);
                            ResultSet set = st.executeQuery()) {

                        while (set.next()) {
                            // Each bean gets the id of its own row, because that id is set after
                            // decoding.
                            result.add(fromXml(clazz, set.getString("content"), set.getLong("id")));
                        }
                    }
                    return result;
                }
            });
        }
        return Collections.emptyList();
    }

    public <T extends AbstractXmlBean> void save(final Class<T> clazz, final T bean) {
        saveInTable(clazz, getTableName(clazz), bean);
    }

    /**
     * A bean with a null id is inserted and takes the key the database generates, and any other
     * bean overwrites the row with its id. The XML is built once, before either branch runs.
     */
    public <T extends AbstractXmlBean> void saveInTable(final Class<T> clazz, final String tableName, final T bean) {
        if (tableName != null) {
            final String xml = toXml(bean);
            if (bean.getId() == null) {
                // The id stays null if the driver returns no generated key, so a later save of the
                // same bean inserts again.
                bean.setId(query(ConnectionKind.CONFIG, new QueryTask<Long>("could not insert xml bean " + clazz.getSimpleName()) {

                    @Override
                    public Long call(Connection connection) throws Exception {
                        Long id = null;
                        try (PreparedStatement st = connection.prepareStatement("insert into " + tableName + "(content) values (?)",
                                Statement.RETURN_GENERATED_KEYS)) {
                            st.setString(1, xml);
                            st.execute();
                            try (ResultSet set = st.getGeneratedKeys()) {
                                if (set.next()) {
                                    id = set.getLong(1);
                                }
                            }
                        }
                        return id;
                    }
                }));
            } else {
                // If no row has this id, the update changes nothing and inserts no new row.
                executeTaskSafely(ConnectionKind.CONFIG, new UpdateTask("could not update xml bean " + clazz.getSimpleName()) {

                    @Override
                    public void execute(Connection connection) throws Exception {
                        try (PreparedStatement st = connection.prepareStatement("update " + tableName + " set content=? where id=?")) {
                            st.setString(1, xml);
                            st.setLong(2, bean.getId());
                            st.execute();
                        }
                    }
                });
            }
        }
    }

    public <T extends AbstractXmlBean> void deleteById(final Class<T> clazz, final long id) {
        deleteByIdInTable(clazz, getTableName(clazz), id);
    }

    public <T extends AbstractXmlBean> void deleteByIdInTable(final Class<T> clazz, final String tableName, final long id) {
        if (tableName != null) {
            executeTaskSafely(ConnectionKind.CONFIG, new UpdateTask("could not remove xml bean " + clazz.getSimpleName()) {

                @Override
                public void execute(Connection connection) throws Exception {
                    try (PreparedStatement st = connection.prepareStatement("delete from " + tableName + " where id=?")) {
                        st.setLong(1, id);
                        st.execute();
                    }
                }
            });
        }
    }

    /**
     * The boolean that deleteAllInTable returns is dropped here.
     */
    public <T extends AbstractXmlBean> void deleteAll(final Class<T> clazz) {
        deleteAllInTable(clazz, getTableName(clazz));
    }

    /**
     * Returns whether the rows were deleted; a failure is logged.
     */
    public <T extends AbstractXmlBean> boolean deleteAllInTable(final Class<T> clazz, final String tableName) {
        if (tableName == null) {
            return false;
        }
        // Comparing with Boolean.TRUE also turns a null result into false.
        return Boolean.TRUE.equals(query(ConnectionKind.CONFIG, new QueryTask<Boolean>("could not remove xml beans " + clazz.getSimpleName(), Boolean.FALSE) {

            @Override
            public Boolean call(Connection connection) throws Exception {
                try (Statement st = connection.createStatement()) {
                    st.execute("delete from " + tableName);
                }
                return Boolean.TRUE;
            }
        }));
    }

    public <T extends AbstractXmlBean> void saveAll(final Class<T> clazz, final Collection<T> beans) {
        saveAllInTable(clazz, getTableName(clazz), beans);
    }

    public <T extends AbstractXmlBean> void saveAllInTable(final Class<T> clazz, final String tableName, final Collection<T> beans) {
        // Without the old rows gone the beans are not inserted again, so none is stored twice.
        if (!deleteAllInTable(clazz, tableName)) {
            return;
        }
        // Clearing the id sends each bean down the insert path, so every bean gets a fresh id and
        // the caller's objects are changed in place. An empty collection leaves an empty table.
        for (T bean : beans) {
            bean.setId(null);
            saveInTable(clazz, tableName, bean);
        }
    }

    /**
     * After the error is logged this returns null, and the by-class callers then do nothing or
     * return null, empty or false.
     */
    private String getTableName(Class clazz) {
        try {
            return tableNames.get(clazz);
        } catch (ExecutionException e) {
            LOG.error("could not create table", e);
            return null;
        }
    }

    /**
     * Builds the id column as an auto-increment primary key and the content column as MEDIUMTEXT,
     * and hands the statement to SqlDialect. Returns the name only if the task returned TRUE;
     * otherwise it returns null, and the cache loader then throws.
     */
    private String createTable(final Class clazz) {
        final String tableName = resolveTableName(clazz);
        Boolean created = query(ConnectionKind.CONFIG, new QueryTask<Boolean>("could not create table " + tableName, Boolean.FALSE) {

            @Override
            public Boolean call(Connection connection) throws Exception {
                try (Statement statement = connection.createStatement()) {
                    SqlDialect.getInstance().createTable(statement, tableName + "(id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, content MEDIUMTEXT)");
                }
                return Boolean.TRUE;
            }
        });
        return Boolean.TRUE.equals(created) ? tableName : null;
    }

    /**
     * A Table annotation wins. Otherwise the simple name turns from camel case into lower case
     * with underscores, adding one before each capital after the first character. For example,
     * XmlBeanStore gives xml_bean_store, and URLConfig gives u_r_l_config, since every capital is
     * split.
     */
    private static String resolveTableName(Class<?> entity) {
        Table table = entity.getAnnotation(Table.class);
        if (table != null) {
            return table.name();
        }
        StringBuilder result = new StringBuilder();
        for (char ch : entity.getSimpleName().toCharArray()) {
            if (result.length() > 0 && Character.isUpperCase(ch)) {
                result.append("_");
            }
            result.append(Character.toLowerCase(ch));
        }
        return result.toString();
    }

    /**
     * The XML comes from the codec in NORMALIZE mode, and this is what saveInTable stores.
     */
    public static String toXml(Serializable obj) {
        XmlBeanCodec codec = new XmlBeanCodec(EncodingType.NORMALIZE);
        Element element = codec.encode(obj);

        return toXmlString(element);
    }

    /**
     * Prints with the raw format but an indent of one space. Text keeps its whitespace as written,
     * so values keep their spacing.
     */
    public static String toXmlString(Element element) {
        StringWriter sb = new StringWriter();

        try {
            Format format = Format.getRawFormat();
            format.setIndent(" ");
            format.setTextMode(Format.TextMode.PRESERVE);
            XMLOutputter xmlOutput = new XMLOutputter(format);
            xmlOutput.output(new Document(element), sb);
            // strip the attributes of the root <java> element
            return sb.toString().replaceFirst("<java.*?>", "<java>");
        } catch (IOException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Null or empty content gives null. Any other text is read as a java.beans XML stream.
     */
    public <T extends AbstractXmlBean> T fromXml(Class<T> clazz, String xml, long id) {

        if (xml == null || xml.isEmpty()) {
            return null;
        }

        XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // Only the first object in the stream is read, and clazz.cast throws ClassCastException if
        // it is of another type.
        T result = clazz.cast(decoder.readObject());
        result.setId(id);
        return result;
    }

    /**
     * Prints the stored form of a plain string.
     */
    public static void main(String[] args) {
        System.out.println(toXml("test"));
    }

    /**
     * Read at runtime by resolveTableName, and it may only be placed on types.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Table {
        /**
         * The table name.
         * 
         * @return The table name
         */
        String name();
    }
}
