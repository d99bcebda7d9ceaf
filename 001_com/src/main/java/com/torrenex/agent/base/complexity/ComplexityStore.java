package com.torrenex.agent.base.complexity;

import com.torrenex.agent.base.file.FileBundle;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.stream.LengthPrefixedRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Persisted set of complexity scripts; reading it registers the compiled scripts and reconfigures
 * the recorder.
 */
public class ComplexityStore extends LengthPrefixedRecord {
    private List<Entry> entries = new ArrayList<Entry>();

    @Override
    protected void writeContent(DataOutput dataOutput) throws IOException {
        FileBundle.writeEntries(dataOutput, entries);
    }

    @Override
    public void read(ExtendedDataInput dataInput, int version) throws IOException {
        entries.clear();
        FileBundle.readEntries(dataInput, entries, Entry.class);
        // Must follow readEntries so that the scripts are registered before configurations refer
        // to them.
        ComplexityRecorder.reconfigure(entries);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry extends FileBundle {
        private final String className;
        private final String methodName;
        private final String signature;

        public Entry(String name, File[] files, String className, String methodName, String signature) throws IOException {
            super(name, files);
            this.className = className;
            this.methodName = methodName;
            this.signature = signature;
        }

        /**
         * The base bundle fields come first in the stream, then the method identity, matching
         * write.
         */
        public Entry(DataInput dataInput) throws IOException {
            super(dataInput);
            className = dataInput.readUTF();
            methodName = dataInput.readUTF();
            signature = dataInput.readUTF();
        }

        @Override
        public void write(DataOutput dataOutput) throws IOException {
            super.write(dataOutput);
            dataOutput.writeUTF(className);
            dataOutput.writeUTF(methodName);
            dataOutput.writeUTF(signature);
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getSignature() {
            return signature;
        }
    }
}
