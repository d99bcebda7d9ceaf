package com.welneria.framework.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class XmlBeanCodecTest {

    public enum Kind { FIRST, SECOND }

    public static class Bean {
        private String name;
        private int count;
        private Kind kind;
        private Kind sameKind;
        private List<String> tags = new ArrayList<>();
        private int[] values;
        private String[] labels;
        private Bean child;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public Kind getKind() { return kind; }
        public void setKind(Kind kind) { this.kind = kind; }
        public Kind getSameKind() { return sameKind; }
        public void setSameKind(Kind sameKind) { this.sameKind = sameKind; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public int[] getValues() { return values; }
        public void setValues(int[] values) { this.values = values; }
        public String[] getLabels() { return labels; }
        public void setLabels(String[] labels) { this.labels = labels; }
        public Bean getChild() { return child; }
        public void setChild(Bean child) { this.child = child; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Bean)) return false;
            Bean b = (Bean) o;
            return count == b.count && Objects.equals(name, b.name) && kind == b.kind && sameKind == b.sameKind
                && tags.equals(b.tags) && Arrays.equals(values, b.values) && Arrays.equals(labels, b.labels)
                && Objects.equals(child, b.child);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, count);
        }
    }

    private static Bean bean() {
        Bean bean = new Bean();
        bean.setName("a <b> & \"c\"");
        bean.setCount(42);
        bean.setKind(Kind.SECOND);
        bean.setSameKind(Kind.SECOND);
        bean.setTags(new ArrayList<>(List.of("x", "y")));
        bean.setValues(new int[] {1, 0, 3});
        bean.setLabels(new String[] {"p", "q"});
        Bean child = new Bean();
        child.setName("child");
        child.setKind(Kind.FIRST);
        bean.setChild(child);
        return bean;
    }

    /** The encoding that persistence stores: enum references resolved, then read back equal. */
    @Test
    void normalizedBeanReadsBackEqual() {
        XmlBeanCodec codec = new XmlBeanCodec(EncodingType.NORMALIZE);
        Element element = codec.encode(bean());

        assertEquals(bean(), codec.decode(element));
    }

    /** The compact form (property, element, add and entry tags with a type) reads back equal. */
    @Test
    void compactBeanReadsBackEqual() {
        XmlBeanCodec codec = new XmlBeanCodec();
        Element element = codec.encode(bean());

        assertEquals(bean(), codec.decode(element));
    }
}
