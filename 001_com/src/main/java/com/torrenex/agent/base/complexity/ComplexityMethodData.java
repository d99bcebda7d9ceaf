package com.torrenex.agent.base.complexity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of one method's complexity curve, along with the bucket width that produced it; a width
 * of 1 means unbucketed.
 */
public class ComplexityMethodData {
    private final String className;
    private final String methodName;
    private final String signature;
    private final long bucketSize;
    private final List<DataPoint> dataPoints;

    public ComplexityMethodData(
            final String className,
            final String methodName,
            final String signature,
            final long bucketSize,
            final List<DataPoint> dataPoints) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
        this.bucketSize = bucketSize;
        this.dataPoints = dataPoints;
    }

    public ComplexityMethodData(DataInput dataInput, int version) throws IOException {
        className = dataInput.readUTF();
        methodName = dataInput.readUTF();
        signature = dataInput.readUTF();
        bucketSize = dataInput.readLong();
        dataPoints = new ArrayList<DataPoint>();
        // Points are written as a true flag before each point and a false flag at the end, so no
        // count is stored.
        while (dataInput.readBoolean()) {
            dataPoints.add(new DataPoint(dataInput, version));
        }
    }

    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(className);
        dataOutput.writeUTF(methodName);
        dataOutput.writeUTF(signature);
        dataOutput.writeLong(bucketSize);
        for (DataPoint point : dataPoints) {
            dataOutput.writeBoolean(true);
            point.write(dataOutput);
        }
        dataOutput.writeBoolean(false);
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

    public long getBucketSize() {
        return bucketSize;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    @Override
    public String toString() {
        return "ComplexityMethodData{" +
                "className='" +
                className +
                '\'' +
                ", methodName='" +
                methodName +
                '\'' +
                ", signature='" +
                signature +
                '\'' +
                ", bucketSize=" +
                bucketSize +
                ", dataPoints=" +
                dataPoints +
                '}';
    }
}
