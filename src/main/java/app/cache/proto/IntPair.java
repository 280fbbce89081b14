/*
 * Parses a read-only protobuf-lite message of two int32 fields, first (field 1) and second (field
 * 2). It has no builder, so messages come only from PARSER and the stream constructor, and both
 * builder methods throw. Presence bits in bitField record which fields the input contained, and
 * isInitialized requires both fields. Serialisation, equality and hashing consult the same bits.
 * Bytes with unrecognised tags are kept in unknownFields and written back after the known fields.
 */
package app.cache.proto;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class IntPair extends com.google.protobuf.GeneratedMessageLite implements IntPairOrBuilder {

    /**
     * The constructors are private and the builder methods throw, so this parser is the only
     * source of an IntPair other than the default instance.
     */
    public static Parser<IntPair> PARSER;
    /**
     * Has empty unknown bytes and no presence bits, so isInitialized reports false for it.
     */
    private static final IntPair defaultInstance = new IntPair(true);
    private int bitField;
    private int first;
    private byte memoizedIsInitialized = (byte) -1;
    private int second;
    private final com.google.protobuf.ByteString unknownFields;

    static {
        PARSER = new com.google.protobuf.AbstractParser<IntPair>() {
            @Override
            public IntPair parsePartialFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new IntPair(input, extensionRegistry);
            }
        };
        defaultInstance.initFields();
    }

    /**
     * Loops until readTag returns 0 or parseUnknownField returns false; tag 8 is field 1 and tag
     * 16 is field 2, both varints. A field repeated in the input keeps its last value. The finally
     * block still captures the unknown bytes after a failure, because unknownFields is final.
     */
    private IntPair(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        initFields();
        com.google.protobuf.ByteString.Output unknownFields = com.google.protobuf.ByteString.newOutput();
        com.google.protobuf.CodedOutputStream output = com.google.protobuf.CodedOutputStream.newInstance(unknownFields);
        boolean done = false;
        try {
            while (!done) {
                int tag = input.readTag();
                if (tag == 0) {
                    done = true;
                } else if (tag == 8) {
                    this.bitField |= 1;
                    this.first = input.readInt32();
                } else if (tag == 16) {
                    this.bitField |= 2;
                    this.second = input.readInt32();
                } else if (!parseUnknownField(input, output, extensionRegistry, tag)) {
                    done = true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.setUnfinishedMessage(this);
            throw e;
        } catch (IOException e2) {
            // The partial message is attached here too, as it is for protocol errors.
            InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(e2.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw wrapped;
        } finally {
            try {
                output.flush();
            } catch (IOException e3) {
            } finally {
                this.unknownFields = unknownFields.toByteString();
            }
            makeExtensionsImmutable();
        }
    }

    private IntPair(boolean noInit) {
        this.unknownFields = com.google.protobuf.ByteString.EMPTY;
    }

    private void initFields() {
        this.first = 0;
        this.second = 0;
    }

    /**
     * Both fields are required, and the answer is cached in memoizedIsInitialized. Example: bytes
     * holding only field 1 give hasFirst true and hasSecond false, so 0 is cached and false is
     * returned. The parsing constructor does not run this check, so parsePartialFrom can return
     * such a message.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == (byte) 1) {
            return true;
        }
        if (isInitialized == (byte) 0) {
            return false;
        }
        if (!hasFirst()) {
            this.memoizedIsInitialized = (byte) 0;
            return false;
        } else if (hasSecond()) {
            this.memoizedIsInitialized = (byte) 1;
            return true;
        } else {
            this.memoizedIsInitialized = (byte) 0;
            return false;
        }
    }

    public boolean hasFirst() {
        return (this.bitField & 1) == 1;
    }

    public int getFirst() {
        return this.first;
    }

    public boolean hasSecond() {
        return (this.bitField & 2) == 2;
    }

    public int getSecond() {
        return this.second;
    }

    @Override
    public Parser<IntPair> getParserForType() {
        return PARSER;
    }

    public IntPair getDefaultInstanceForType() {
        return defaultInstance;
    }

    /**
     * Matches writeTo: each present field adds a tag byte plus its varint. For example, first=1
     * and second=-1 give 2 + 11 = 13 bytes before the unknown bytes.
     */
    public int getSerializedSize() {
        int size = 0;
        if (hasFirst()) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(1, getFirst());
        }
        if (hasSecond()) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(2, getSecond());
        }
        return size + this.unknownFields.size();
    }

    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        if (hasFirst()) {
            output.writeInt32(1, getFirst());
        }
        if (hasSecond()) {
            output.writeInt32(2, getSecond());
        }
        output.writeRawBytes(this.unknownFields);
    }

    /**
     * IntPair has no builder: it is only read from bytes.
     */
    public com.google.protobuf.MessageLite.Builder newBuilderForType() {
        throw new UnsupportedOperationException("IntPair has no builder");
    }

    public com.google.protobuf.MessageLite.Builder toBuilder() {
        throw new UnsupportedOperationException("IntPair has no builder");
    }

    /**
     * Presence and value must both match for each field, and so must the unknown bytes; a zero
     * read from input therefore differs from an absent field.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntPair)) {
            return super.equals(obj);
        }
        IntPair other = (IntPair) obj;
        boolean result = hasFirst() == other.hasFirst();
        if (hasFirst()) {
            result = result && getFirst() == other.getFirst();
        }
        result = result && hasSecond() == other.hasSecond();
        if (hasSecond()) {
            result = result && getSecond() == other.getSecond();
        }
        result = result && this.unknownFields.equals(other.unknownFields);
        return result;
    }

    /**
     * Mixes each present field's number and value in field order, then the unknown bytes, and
     * caches the result in memoizedHashCode.
     */
    @Override
    public int hashCode() {
        // the base class keeps the memoized hash code in memoizedHashCode
        int i = this.memoizedHashCode;
        if (i != 0) {
            return i;
        }
        int hash = 779 + IntPair.class.hashCode();
        if (hasFirst()) {
            hash = (((hash * 37) + 1) * 53) + getFirst();
        }
        if (hasSecond()) {
            hash = (((hash * 37) + 2) * 53) + getSecond();
        }
        i = (hash * 29) + this.unknownFields.hashCode();
        this.memoizedHashCode = i;
        return i;
    }
}
