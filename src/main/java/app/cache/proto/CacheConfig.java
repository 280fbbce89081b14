/*
 * Holds a protobuf-lite message with three optional fields: a cache type enum (field 1) and two
 * int32 ages (fields 2 and 3). Values come in two ways. CacheConfigBuilder setters mark a presence
 * bit, and buildPartial copies them into a new message. PARSER runs the stream-reading
 * constructor. Each field's presence bit in bitField drives has*, getSerializedSize, writeTo,
 * equals and hashCode alike, so a field explicitly set to zero differs from an unset one. Bytes
 * the parser does not recognise are kept in unknownFields and written back after the known fields.
 */
package app.cache.proto;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class CacheConfig extends com.google.protobuf.GeneratedMessageLite implements CacheConfigOrBuilder {

    /**
     * Mutable companion that collects field values and presence bits before producing an immutable
     * CacheConfig. Its bits use the same layout as the message: 1 for cache type, 2 for max age, 4
     * for shared max age.
     */
    public static final class CacheConfigBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<CacheConfig, CacheConfigBuilder> implements CacheConfigOrBuilder {
        /**
         * Each setter ORs in its field's bit, and no method here clears a bit.
         */
        private int bitField;
        private CacheType cacheType;
        private int maxAge;
        private int sharedMaxAge;

        /**
         * Only cacheType needs an explicit start value, because the int fields already start at 0
         * and an enum reference would otherwise be null.
         */
        private void initFields() {
            this.cacheType = CacheType.NO_CACHE;
        }

        private static CacheConfigBuilder create() {
            return new CacheConfigBuilder();
        }

        @Override
        public CacheConfigBuilder clone() {
            CacheConfigBuilder result = create();
            result.mergeFrom(buildPartial());
            return result;
        }

        /**
         * Copies every value whether or not it was set, and translates each presence bit one to
         * one. A field never set therefore still carries its default (NO_CACHE or 0) but reports
         * has* as false.
         */
        public CacheConfig buildPartial() {
            CacheConfig result = new CacheConfig(this);
            int from_bitField = this.bitField;
            int to_bitField = 0;
            if ((from_bitField & 1) == 1) {
                to_bitField |= 1;
            }
            result.cacheType = this.cacheType;
            if ((from_bitField & 2) == 2) {
                to_bitField |= 2;
            }
            result.maxAge = this.maxAge;
            if ((from_bitField & 4) == 4) {
                to_bitField |= 4;
            }
            result.sharedMaxAge = this.sharedMaxAge;
            result.bitField = to_bitField;
            return result;
        }

        /**
         * Adds an isInitialized check to buildPartial. CacheConfig declares no required fields, so
         * the check passes for any combination of set and unset fields.
         */
        public CacheConfig build() {
            CacheConfig result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public CacheConfig getDefaultInstanceForType() {
            return CacheConfig.getDefaultInstance();
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public CacheConfigBuilder mergeFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
            return mergeFrom(PARSER.parsePartialFrom(input, extensionRegistry));
        }

        public CacheConfigBuilder setSharedMaxAge(int value) {
            this.bitField |= 4;
            this.sharedMaxAge = value;
            return this;
        }

        /**
         * Null is rejected before any state changes, so a failed call leaves the bit and the
         * previous value untouched.
         */
        public CacheConfigBuilder setCacheType(CacheType value) {
            if (value != null) {
                this.bitField |= 1;
                this.cacheType = value;
                return this;
            }
            throw new NullPointerException();
        }

        private CacheConfigBuilder() {
            initFields();
        }

        /**
         * Any int is stored as given, negatives included; bit 2 is set even for 0, so setMaxAge(0)
         * still makes field 2 serialise.
         */
        public CacheConfigBuilder setMaxAge(int value) {
            this.bitField |= 2;
            this.maxAge = value;
            return this;
        }

        /**
         * Copies only the fields the other message marks present, so its unset fields never
         * overwrite values here. The identity check skips all work for the default instance, which
         * has no presence bits and empty unknown bytes.
         */
        public CacheConfigBuilder mergeFrom(CacheConfig other) {
            if (other != CacheConfig.getDefaultInstance()) {
                if (other.hasCacheType()) {
                    setCacheType(other.getCacheType());
                }
                if (other.hasMaxAge()) {
                    setMaxAge(other.getMaxAge());
                }
                if (other.hasSharedMaxAge()) {
                    setSharedMaxAge(other.getSharedMaxAge());
                }
                // merge the unknown fields of both messages
                setUnknownFields(getUnknownFields().concat(other.unknownFields));
            }
            return this;
        }
    }

    /**
     * forNumber returns null for any number other than 1, 2 or 3, and callers must handle that;
     * the parser keeps such values as unknown bytes instead of failing.
     */
    public enum CacheType implements com.google.protobuf.Internal.EnumLite {
        /**
         * The first number is the declaration index. The second is the wire value used by
         * forNumber and getNumber().
         */
        NO_CACHE(0, 1),
        PRIVATE(1, 2),
        PUBLIC(2, 3);

        private final int value;

        static {
            new com.google.protobuf.Internal.EnumLiteMap<CacheType>() {
                @Override
                public CacheType findValueByNumber(int number) {
                    return CacheType.forNumber(number);
                }
            };
        }

        private CacheType(int index, int value) {
            this.value = value;
        }

        /**
         * Example: forNumber(2) returns PRIVATE, while forNumber(0) or forNumber(4) returns null.
         */
        public static CacheType forNumber(int value) {
            switch (value) {
                case 1:
                    return NO_CACHE;
                case 2:
                    return PRIVATE;
                case 3:
                    return PUBLIC;
                default:
                    return null;
            }
        }

        @Override
        public final int getNumber() {
            return this.value;
        }
    }

    /**
     * Assigned in the static block below and used to read a CacheConfig from bytes;
     * getParserForType and the builder's stream mergeFrom both go through it.
     */
    public static Parser<CacheConfig> PARSER;
    /**
     * Built with the no-init constructor, so it starts with empty unknown bytes and no presence
     * bits; the static block then fills in its field defaults.
     */
    private static final CacheConfig defaultInstance = new CacheConfig(true);
    private int bitField;
    private CacheType cacheType;
    private int maxAge;
    /**
     * Tri-state cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = (byte) -1;
    private int sharedMaxAge;
    private final com.google.protobuf.ByteString unknownFields;

    static {
        PARSER = new com.google.protobuf.AbstractParser<CacheConfig>() {
            @Override
            public CacheConfig parsePartialFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new CacheConfig(input, extensionRegistry);
            }
        };
        defaultInstance.initFields();
    }

    public static CacheConfig getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Reads tag after tag until readTag returns 0 at end of input or parseUnknownField returns
     * false. Known tags follow the wire format's field-number-and-type encoding: 8, 16 and 24 are
     * fields 1, 2 and 3 as varints. On an error, the partly filled message is attached to the
     * thrown exception.
     */
    private CacheConfig(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        // Defaults go in first, so fields absent from the input read as NO_CACHE and 0.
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
                    int rawValue = input.readEnum();
                    CacheType value = CacheType.forNumber(rawValue);
                    if (value == null) {
                        // an unrecognised enum value is kept as an unknown field
                        output.writeRawVarint32(tag);
                        output.writeRawVarint32(rawValue);
                    } else {
                        this.bitField |= 1;
                        this.cacheType = value;
                    }
                } else if (tag == 16) {
                    // If a field number appears more than once, each occurrence overwrites the
                    // earlier value, so the last one in the input wins.
                    this.bitField |= 2;
                    this.maxAge = input.readInt32();
                } else if (tag == 24) {
                    this.bitField |= 4;
                    this.sharedMaxAge = input.readInt32();
                } else if (!parseUnknownField(input, output, extensionRegistry, tag)) {
                    done = true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Callers can read the fields parsed before the failure from the exception.
            e.setUnfinishedMessage(this);
            throw e;
        } catch (IOException e2) {
            // IOException is rethrown as InvalidProtocolBufferException so callers handle a
            // single exception type.
            InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(e2.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw wrapped;
        } finally {
            // unknownFields is final, so it is assigned in a nested finally that runs even when
            // flushing the buffered unknown bytes fails.
            try {
                output.flush();
            } catch (IOException e3) {
            } finally {
                this.unknownFields = unknownFields.toByteString();
            }
            makeExtensionsImmutable();
        }
    }

    /**
     * Used by buildPartial. It takes the builder's accumulated unknown bytes, and buildPartial
     * copies field values in afterwards.
     */
    private CacheConfig(com.google.protobuf.GeneratedMessageLite.Builder builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
    }

    /**
     * Leaves fields at Java defaults (cacheType null) until initFields runs; only the default
     * instance is created this way.
     */
    private CacheConfig(boolean noInit) {
        this.unknownFields = com.google.protobuf.ByteString.EMPTY;
    }

    public static CacheConfigBuilder newBuilder() {
        return CacheConfigBuilder.create();
    }

    /**
     * Starts from an empty builder and merges the prototype, so only its present fields and
     * unknown bytes carry over.
     */
    public static CacheConfigBuilder newBuilder(CacheConfig prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public CacheConfigBuilder newBuilderForType() {
        return newBuilder();
    }

    /**
     * The builder holds its own copies of the values, so later setter calls do not change this
     * message.
     */
    public CacheConfigBuilder toBuilder() {
        return newBuilder(this);
    }

    private void initFields() {
        this.cacheType = CacheType.NO_CACHE;
        this.maxAge = 0;
        this.sharedMaxAge = 0;
    }

    /**
     * No required fields exist, so the first call records 1 and every call returns true.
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
        this.memoizedIsInitialized = (byte) 1;
        return true;
    }

    public boolean hasCacheType() {
        return (this.bitField & 1) == 1;
    }

    public CacheType getCacheType() {
        return this.cacheType;
    }

    public boolean hasMaxAge() {
        return (this.bitField & 2) == 2;
    }

    public int getMaxAge() {
        return this.maxAge;
    }

    public boolean hasSharedMaxAge() {
        return (this.bitField & 4) == 4;
    }

    public int getSharedMaxAge() {
        return this.sharedMaxAge;
    }

    @Override
    public Parser<CacheConfig> getParserForType() {
        return PARSER;
    }

    public CacheConfig getDefaultInstanceForType() {
        return defaultInstance;
    }

    /**
     * Must add up to exactly the bytes writeTo emits, using the same presence checks. Example:
     * maxAge 300 alone costs 3 bytes, one tag byte plus a two-byte varint. A negative int32 costs
     * 11 bytes, because it is sign-extended to a ten-byte varint.
     */
    public int getSerializedSize() {
        int size = 0;
        if (hasCacheType()) {
            size += com.google.protobuf.CodedOutputStream.computeEnumSize(1, getCacheType().getNumber());
        }
        if (hasMaxAge()) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(2, getMaxAge());
        }
        if (hasSharedMaxAge()) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(3, getSharedMaxAge());
        }
        return size + this.unknownFields.size();
    }

    /**
     * Known fields go out in field-number order and unknown bytes go last, so input with a
     * different field order does not re-serialise byte for byte.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        if (hasCacheType()) {
            output.writeEnum(1, getCacheType().getNumber());
        }
        if (hasMaxAge()) {
            output.writeInt32(2, getMaxAge());
        }
        if (hasSharedMaxAge()) {
            output.writeInt32(3, getSharedMaxAge());
        }
        output.writeRawBytes(this.unknownFields);
    }

    /**
     * Presence must match before values are compared, so a message with maxAge explicitly 0 is not
     * equal to one with maxAge unset. Unknown bytes must also match exactly. Arguments of other
     * types are handed to the base class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CacheConfig)) {
            return super.equals(obj);
        }
        CacheConfig other = (CacheConfig) obj;
        boolean result = hasCacheType() == other.hasCacheType();
        if (hasCacheType()) {
            result = result && getCacheType() == other.getCacheType();
        }
        result = result && hasMaxAge() == other.hasMaxAge();
        if (hasMaxAge()) {
            result = result && getMaxAge() == other.getMaxAge();
        }
        result = result && hasSharedMaxAge() == other.hasSharedMaxAge();
        if (hasSharedMaxAge()) {
            result = result && getSharedMaxAge() == other.getSharedMaxAge();
        }
        result = result && this.unknownFields.equals(other.unknownFields);
        return result;
    }

    /**
     * Mixes each present field's number and value in field order, then the unknown bytes, covering
     * what equals compares. The result is stored in memoizedHashCode so later calls return it
     * directly.
     */
    @Override
    public int hashCode() {
        // the base class keeps the memoized hash code in memoizedHashCode
        int i = this.memoizedHashCode;
        if (i != 0) {
            return i;
        }
        int hash = 779 + CacheConfig.class.hashCode();
        if (hasCacheType()) {
            hash = (((hash * 37) + 1) * 53) + com.google.protobuf.Internal.hashEnum(getCacheType());
        }
        if (hasMaxAge()) {
            hash = (((hash * 37) + 2) * 53) + getMaxAge();
        }
        if (hasSharedMaxAge()) {
            hash = (((hash * 37) + 3) * 53) + getSharedMaxAge();
        }
        i = (hash * 29) + this.unknownFields.hashCode();
        this.memoizedHashCode = i;
        return i;
    }
}
