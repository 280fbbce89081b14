/*
 * Parses a read-only protobuf-lite message with these fields: a repeated int32 list (field 3), two
 * int32 numbers (fields 2 and 4) and two booleans (fields 1 and 6). With no builder, messages come
 * only from PARSER and the stream constructor. The list is accepted packed or unpacked, becomes
 * unmodifiable once parsing ends, and is always written back unpacked. Presence bits for the four
 * single fields drive isInitialized (which requires only field 2), sizing, writing, equality and
 * hashing. Unrecognised tags are kept in unknownFields and appended on output.
 */
package app.cache.proto;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ValueList extends com.google.protobuf.GeneratedMessageLite implements ValueListOrBuilder {

    public static Parser<ValueList> PARSER;
    private static final ValueList defaultInstance = new ValueList(true);
    private boolean checked;
    private boolean enabled;
    private int firstNumber;
    private int secondNumber;
    /**
     * Bits do not follow field numbers: 1 is firstNumber, 2 secondNumber, 4 checked, 8 enabled.
     * The list has no bit; its size stands in for presence.
     */
    private int bitField;
    private byte memoizedIsInitialized = (byte) -1;
    /**
     * Starts as the empty list from initFields. Parsing swaps in an ArrayList before the first add
     * and wraps it as unmodifiable at the end, so a parsed message never hands out a mutable list.
     */
    private List<Integer> values;
    private final com.google.protobuf.ByteString unknownFields;

    static {
        PARSER = new com.google.protobuf.AbstractParser<ValueList>() {
            @Override
            public ValueList parsePartialFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ValueList(input, extensionRegistry);
            }
        };
        defaultInstance.initFields();
    }

    private ValueList(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        initFields();
        // Set once this parse has created its own ArrayList for values; the finally block reads it
        // to decide whether to wrap.
        int mutable_bitField = 0;
        com.google.protobuf.ByteString.Output unknownFields = com.google.protobuf.ByteString.newOutput();
        com.google.protobuf.CodedOutputStream output = com.google.protobuf.CodedOutputStream.newInstance(unknownFields);
        boolean done = false;
        try {
            while (!done) {
                int tag = input.readTag();
                if (tag == 0) {
                    done = true;
                } else if (tag == 8) {
                    // enabled is field 1 but uses presence bit 8.
                    this.bitField |= 8;
                    this.enabled = input.readBool();
                } else if (tag == 16) {
                    this.bitField |= 1;
                    this.firstNumber = input.readInt32();
                } else if (tag == 24) {
                    // The initial empty list cannot be added to, so the first element triggers the
                    // allocation and later elements reuse that list.
                    if ((mutable_bitField & 1) != 1) {
                        this.values = new ArrayList<>();
                        mutable_bitField |= 1;
                    }
                    this.values.add(input.readInt32());
                } else if (tag == 26) {
                    // packed form: read values up to the pushed limit, then restore the old limit
                    tag = input.pushLimit(input.readRawVarint32());
                    // Allocation waits until the packed payload holds at least one byte, so a
                    // zero-length packed entry leaves the list untouched and skips the loop.
                    // Example: bytes 0x1A 0x03 0x01 0x96 0x01 declare a three-byte payload that
                    // yields 1 and 150, so values becomes [1, 150].
                    if ((mutable_bitField & 1) != 1 && input.getBytesUntilLimit() > 0) {
                        this.values = new ArrayList<>();
                        mutable_bitField |= 1;
                    }
                    while (input.getBytesUntilLimit() > 0) {
                        this.values.add(input.readInt32());
                    }
                    // tag now holds the previous limit that pushLimit returned; restoring it lets
                    // the outer loop read on past the payload.
                    input.popLimit(tag);
                } else if (tag == 32) {
                    this.bitField |= 2;
                    this.secondNumber = input.readInt32();
                } else if (tag == 48) {
                    this.bitField |= 4;
                    this.checked = input.readBool();
                } else if (!parseUnknownField(input, output, extensionRegistry, tag)) {
                    done = true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.setUnfinishedMessage(this);
            throw e;
        } catch (IOException e2) {
            InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(e2.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw wrapped;
        } finally {
            // Only an ArrayList created during this parse is wrapped; otherwise the field still
            // holds the empty list. Wrapping also runs after an error, so a partial message
            // attached to the exception exposes an unmodifiable list too.
            if ((mutable_bitField & 1) == 1) {
                this.values = Collections.unmodifiableList(this.values);
            }
            try {
                output.flush();
            } catch (IOException e3) {
            } finally {
                this.unknownFields = unknownFields.toByteString();
            }
            makeExtensionsImmutable();
        }
    }

    private ValueList(boolean noInit) {
        this.unknownFields = com.google.protobuf.ByteString.EMPTY;
    }

    private void initFields() {
        this.values = Collections.emptyList();
        this.firstNumber = 0;
        this.secondNumber = 0;
        this.checked = false;
        this.enabled = false;
    }

    /**
     * Only firstNumber is required; the other fields and the list may be absent. Example: input
     * holding just tag 16 and a value gives true, while empty input and the default instance give
     * false.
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
        if (hasFirstNumber()) {
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }
        this.memoizedIsInitialized = (byte) 0;
        return false;
    }

    /**
     * Returns the stored list itself, which is unmodifiable or empty, so add and remove throw.
     */
    public List<Integer> getValuesList() {
        return this.values;
    }

    public int getValuesCount() {
        return this.values.size();
    }

    public boolean hasFirstNumber() {
        return (this.bitField & 1) == 1;
    }

    public int getFirstNumber() {
        return this.firstNumber;
    }

    public boolean hasEnabled() {
        return (this.bitField & 8) == 8;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean hasSecondNumber() {
        return (this.bitField & 2) == 2;
    }

    public int getSecondNumber() {
        return this.secondNumber;
    }

    public boolean hasChecked() {
        return (this.bitField & 4) == 4;
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public Parser<ValueList> getParserForType() {
        return PARSER;
    }

    public ValueList getDefaultInstanceForType() {
        return defaultInstance;
    }

    /**
     * Each list element is sized as its own tag-24 entry, matching the unpacked output of writeTo.
     * Example: [1, 150] adds 2 + 3 = 5 bytes.
     */
    public int getSerializedSize() {
        int size = 0;
        if (hasEnabled()) {
            size += com.google.protobuf.CodedOutputStream.computeBoolSize(1, isEnabled());
        }
        if (hasFirstNumber()) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(2, getFirstNumber());
        }
        for (Integer value : this.values) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(3, value);
        }
        if (hasSecondNumber()) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(4, getSecondNumber());
        }
        if (hasChecked()) {
            size += com.google.protobuf.CodedOutputStream.computeBoolSize(6, isChecked());
        }
        return size + this.unknownFields.size();
    }

    /**
     * Writes values unpacked, one tag 24 each.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Fields go out in field-number order 1, 2, 3, 4, 6, with unknown bytes last, so input
        // that used the packed form (tag 26) does not round-trip byte for byte.
        if (hasEnabled()) {
            output.writeBool(1, isEnabled());
        }
        if (hasFirstNumber()) {
            output.writeInt32(2, getFirstNumber());
        }
        for (Integer value : this.values) {
            output.writeInt32(3, value);
        }
        if (hasSecondNumber()) {
            output.writeInt32(4, getSecondNumber());
        }
        if (hasChecked()) {
            output.writeBool(6, isChecked());
        }
        output.writeRawBytes(this.unknownFields);
    }

    /**
     * ValueList has no builder: it is only read from bytes.
     */
    public com.google.protobuf.MessageLite.Builder newBuilderForType() {
        throw new UnsupportedOperationException("ValueList has no builder");
    }

    /**
     * Throws as well, so a ValueList cannot be copied and edited through the MessageLite builder
     * API.
     */
    public com.google.protobuf.MessageLite.Builder toBuilder() {
        throw new UnsupportedOperationException("ValueList has no builder");
    }

    /**
     * The lists are compared in order, so [1, 2] and [2, 1] differ. Each single field needs
     * matching presence and value, and the unknown bytes must match too.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ValueList)) {
            return super.equals(obj);
        }
        ValueList other = (ValueList) obj;
        boolean result = getValuesList().equals(other.getValuesList());
        result = result && hasFirstNumber() == other.hasFirstNumber();
        if (hasFirstNumber()) {
            result = result && getFirstNumber() == other.getFirstNumber();
        }
        result = result && hasSecondNumber() == other.hasSecondNumber();
        if (hasSecondNumber()) {
            result = result && getSecondNumber() == other.getSecondNumber();
        }
        result = result && hasChecked() == other.hasChecked();
        if (hasChecked()) {
            result = result && isChecked() == other.isChecked();
        }
        result = result && hasEnabled() == other.hasEnabled();
        if (hasEnabled()) {
            result = result && isEnabled() == other.isEnabled();
        }
        result = result && this.unknownFields.equals(other.unknownFields);
        return result;
    }

    /**
     * The list is mixed in under field number 3 only when non-empty. Single fields are mixed in
     * the order 2, 4, 6, 1, each only when present. memoizedHashCode caches the result.
     */
    @Override
    public int hashCode() {
        // the base class keeps the memoized hash code in memoizedHashCode
        int i = this.memoizedHashCode;
        if (i != 0) {
            return i;
        }
        int hash = 779 + ValueList.class.hashCode();
        if (getValuesCount() > 0) {
            hash = (((hash * 37) + 3) * 53) + getValuesList().hashCode();
        }
        if (hasFirstNumber()) {
            hash = (((hash * 37) + 2) * 53) + getFirstNumber();
        }
        if (hasSecondNumber()) {
            hash = (((hash * 37) + 4) * 53) + getSecondNumber();
        }
        if (hasChecked()) {
            hash = (((hash * 37) + 6) * 53) + com.google.protobuf.Internal.hashBoolean(isChecked());
        }
        if (hasEnabled()) {
            hash = (((hash * 37) + 1) * 53) + com.google.protobuf.Internal.hashBoolean(isEnabled());
        }
        i = (hash * 29) + this.unknownFields.hashCode();
        this.memoizedHashCode = i;
        return i;
    }
}
