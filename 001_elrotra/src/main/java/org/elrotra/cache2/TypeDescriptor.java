/*
 * Describes a type by name and numeric id, ordering descriptors by id first and then by name,
 * which lets them sit in sorted collections.
 */
package org.elrotra.cache2;

public abstract class TypeDescriptor extends Descriptor implements Comparable {
    public int typeId;

    protected TypeDescriptor(String name, int id) {
        super(name);
        this.typeId = id;
    }

    public int compareWith(TypeDescriptor typeDescriptor) {
        if (typeId < typeDescriptor.typeId) return -1;
        if (typeId > typeDescriptor.typeId) return 1;
        return name.compareTo(typeDescriptor.name);
    }

    @Override
    public String toString() {
        return "Type: " + name + "(" + typeId + ")";
    }

    @Override
    public int compareTo(Object o) {
        // Casts its argument, so comparing against anything other than a TypeDescriptor throws
        // ClassCastException.
        return compareWith((TypeDescriptor) o);
    }
}
