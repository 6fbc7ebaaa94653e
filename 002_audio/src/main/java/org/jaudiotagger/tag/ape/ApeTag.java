package org.jaudiotagger.tag.ape;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.GenericTag;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagField;

/**
 * An APEv2 tag: items of a flags word, a key and a value. Text items (UTF-8, several values
 * separated by NUL) named Title, Artist, Album, Year, Track, Genre or Comment, in any case, are
 * the tag's FieldKey fields; every other item is kept under its own key and written back.
 */
public class ApeTag extends GenericTag {
    /** Bits 1-2 of the item flags give the item type; 0 is UTF-8 text. */
    private static final int ITEM_TYPE = 0x06;
    /** Caps the items read, so a corrupt size cannot force a huge allocation. */
    private static final int MAX_SIZE = 16 * 1024 * 1024;

    public static ApeTag createDefaultTag() {
        return new ApeTag();
    }

    public TagField createCompilationField(boolean value) throws FieldDataInvalidException {
        return createField(FieldKey.IS_COMPILATION, String.valueOf(value));
    }

    /**
     * Reads the items that the footer announces, starting at itemsStart; they must fill the tag
     * exactly.
     */
    public static ApeTag read(RandomAccessFile raf, ApeTagFooter footer, long itemsStart) throws IOException, CannotReadException {
        long length = footer.getSize() - ApeTagFooter.SIZE;
        if (length > MAX_SIZE)
            throw new CannotReadException("APE tag exceeds the supported size");
        byte[] bytes = new byte[(int) length];
        raf.seek(itemsStart);
        raf.readFully(bytes);
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        ApeTag tag = new ApeTag();
        for (long i = 0; i < footer.getItemCount(); i++) {
            // value size and flags, then a key of at least 2 characters and its NUL
            if (data.remaining() < 11)
                throw new CannotReadException("Truncated APE tag item");
            long valueSize = Integer.toUnsignedLong(data.getInt());
            int flags = data.getInt();
            int keyStart = data.position();
            while (data.hasRemaining() && data.get() != 0) {
            }
            if (data.get(data.position() - 1) != 0 || valueSize > data.remaining())
                throw new CannotReadException("Truncated APE tag item");
            String key = new String(bytes, keyStart, data.position() - 1 - keyStart, StandardCharsets.US_ASCII);
            byte[] value = new byte[(int) valueSize];
            data.get(value);
            if ((flags & ITEM_TYPE) == 0) {
                FieldKey fieldKey = supportedKey(key);
                for (String text : new String(value, StandardCharsets.UTF_8).split("\0"))
                    tag.addField(tag.new GenericTagTextField(fieldKey == null ? key : fieldKey.name(), text));
            } else
                tag.addField(new BinaryItem(key, flags, value));
        }
        if (data.hasRemaining())
            throw new CannotReadException("APE tag items do not fill the tag");
        return tag;
    }

    /** Encodes the tag as header, items and footer. */
    public byte[] write() {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        int count = 0;
        for (Map.Entry<String, List<TagField>> entry : fields.entrySet()) {
            List<String> texts = new ArrayList<>();
            for (TagField field : entry.getValue()) {
                if (field instanceof BinaryItem) {
                    writeItem(items, field.getId(), ((BinaryItem) field).flags, ((BinaryItem) field).value);
                    count++;
                } else
                    texts.add(field.toString());
            }
            // Keys are unique in a tag, so the values of one key share a single item.
            if (!texts.isEmpty()) {
                FieldKey fieldKey = supportedKey(entry.getKey());
                // "TITLE" is written in the usual spelling "Title".
                String key = fieldKey == null ? entry.getKey()
                        : entry.getKey().charAt(0) + entry.getKey().substring(1).toLowerCase(Locale.ROOT);
                writeItem(items, key, 0, String.join("\0", texts).getBytes(StandardCharsets.UTF_8));
                count++;
            }
        }
        long size = items.size() + ApeTagFooter.SIZE;
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.writeBytes(ApeTagFooter.toBytes(size, count, ApeTagFooter.FLAG_HAS_HEADER | ApeTagFooter.FLAG_IS_HEADER));
        tag.writeBytes(items.toByteArray());
        tag.writeBytes(ApeTagFooter.toBytes(size, count, ApeTagFooter.FLAG_HAS_HEADER));
        return tag.toByteArray();
    }

    private static void writeItem(ByteArrayOutputStream out, String key, int flags, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).putInt(flags).array());
        out.writeBytes(key.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        out.writeBytes(value);
    }

    /** APE keys are case-insensitive. */
    private static FieldKey supportedKey(String key) {
        for (FieldKey fieldKey : getSupportedKeys())
            if (fieldKey.name().equalsIgnoreCase(key))
                return fieldKey;
        return null;
    }

    /** An item that is not UTF-8 text (binary data or an external locator), kept as read. */
    private static final class BinaryItem implements TagField {
        private final String id;
        private final int flags;
        private byte[] value;

        private BinaryItem(String id, int flags, byte[] value) {
            this.id = id;
            this.flags = flags;
            this.value = value;
        }

        public void copyContent(TagField field) {
            if (field instanceof BinaryItem)
                value = ((BinaryItem) field).value;
        }

        public String getId() {
            return id;
        }

        public byte[] getRawContent() {
            return value;
        }

        public boolean isBinary() {
            return true;
        }

        public void isBinary(boolean binary) {
        }

        public boolean isCommon() {
            return false;
        }

        public boolean isEmpty() {
            return value.length == 0;
        }

        public String toString() {
            return id + ": " + value.length + " bytes";
        }
    }
}
