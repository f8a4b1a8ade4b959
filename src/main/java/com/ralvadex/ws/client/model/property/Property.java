/*
 * Binds one named field of a Model to a typed view. Reads go through model.getFieldAs with either
 * a Class or a TypeReference, and writes go through model.setFieldValue, so the property itself
 * holds no value. Builder calls such as required, optional, requiredIf, secure and with return the
 * same instance cast to the caller's subtype, so they chain at field declaration. A validator
 * attached with with() runs from consume() only for fields present in the model. isRequired() lets
 * a deferred predicate override the fixed required flag.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.compat.function.Consumer;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.compat.function.Supplier;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.charset.Charset;

public class Property<T> {

    /**
     * The model that owns the data; every read, write and existence check is delegated to it.
     */
    private Model model;
    private String fieldName;
    private boolean required = false;
    private boolean secure = false;
    /**
     * Each constructor sets exactly one of type and typeRef, and get() uses whichever is non-null.
     */
    private Class<T> type = null;
    private TypeReference<T> typeRef = null;
    private Consumer<Property<T>> consumer = null;
    /**
     * When set, its answer takes precedence over required in isRequired; a null answer falls back
     * to required.
     */
    private Supplier<Boolean> requiredIf = null;

    public Property(Model model, String fieldName, TypeReference<T> typeRef) {
        this.model = model;
        this.fieldName = fieldName;
        this.typeRef = typeRef;
    }

    public Property(Model model, String fieldName, Class<T> type) {
        this.model = model;
        this.fieldName = fieldName;
        this.type = type;
    }

    public <P extends Property<T>> P required() {
        return required(true);
    }

    public <P extends Property<T>> P optional() {
        return required(false);
    }

    public <P extends Property<T>> P required(boolean value) {
        this.required = value;
        // The unchecked cast lets chained calls keep the subclass type, e.g.
        // newUuidProperty(...).required() still yields a UuidProperty. Assigning the result to an
        // unrelated subtype fails only at runtime with ClassCastException.
        return (P) this;
    }

    /**
     * This allows delay-binding the property to a required status, e.g.
     * resource.field("key").requiredIf(() -> "dsa".equals(resource.field("assym_algo").get())).
     * It also allows same request type with different required fields based on input parameters.
     */
    public <P extends Property<T>> P requiredIf(Supplier<Boolean> predicate) {
        this.requiredIf = predicate;
        return (P) this;
    }

    public boolean isRequired() {
        if (requiredIf != null) {
            // Evaluated on every call, so the answer can follow other fields' current values. A
            // predicate returning null keeps whatever required(boolean) set.
            Boolean bv = requiredIf.get();
            return (bv != null) ? bv : required;
        } else {
            return required;
        }
    }

    public <P extends Property<T>> P secure(boolean secure) {
        this.secure = secure;
        return (P) this;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public <P extends Property<T>> P with(Consumer<Property<T>> consumer) {
        this.consumer = consumer;
        return (P) this;
    }

    public void consume() {
        if (consumer != null) {
            if (exists()) {
                // only performs in-field validation if the field exists
                consumer.accept(this);
            }
        }
    }

    public Model model() {
        return model;
    }

    public String name() {
        return fieldName;
    }

    public boolean exists() {
        return model.hasField(fieldName);
    }

    @SuppressWarnings("unchecked")
    public T get() {
        if (type != null) {
            // Conversion to the declared type is left to the model. The null branch below is
            // reached only if a constructor received a null type or reference.
            return model.getFieldAs(fieldName, type);
        } else if (typeRef != null) {
            return model.getFieldAs(fieldName, typeRef);
        } else {
            return null;
        }
    }

    public String asString() {
        // Reads the raw text form from the model, so the trimming and case conversion in
        // StringProperty.get() do not apply here.
        return model.getFieldAsString(fieldName);
    }

    public byte[] asUtf8() {
        String clear = asString();
        // Empty or absent text yields null rather than an empty array, and any exception while
        // encoding is printed and also yields null.
        if (!TextUtil.isEmpty(clear)) {
            try {
                return clear.getBytes(Charset.forName("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public T orElse(T defValue) {
        T v = get();
        return (v == null) ? defValue : v;
    }

    /**
     * Return the non-null value, or throws an exception returned by exceptionSupplier when the value is null
     */
    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        T v = get();
        // Throws whatever the supplier returns; if the supplier returns null, the throw statement
        // itself raises NullPointerException.
        if (v == null) throw exceptionSupplier.get();
        return v;
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(get());
    }

    public T set(T value) {
        // Returns the argument as passed rather than re-reading it from the model.
        model.setFieldValue(fieldName, value);
        return value;
    }

    public T setIfAbsent(T value) {
        // When the field is present, the current value is returned through get(), so any subclass
        // normalization applies to it.
        if (!exists()) {
            return set(value);
        } else {
            return get();
        }
    }

    public void setUtf8(byte[] value) {
        // A null or empty array leaves the field unchanged instead of clearing it.
        if (!TextUtil.isEmpty(value)) {
            try {
                setObject(new String(value, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes an untyped value, e.g. the decoded string from setUtf8.
     */
    public void setObject(Object value) {
        model.setFieldValue(fieldName, value);
    }

    public T set(Property<T> property) {
        // Copies the other property's value through its get(), so any trimming or case conversion
        // that get() applies is what gets stored. A null property stores nothing and returns null.
        return property != null ? set(property.get()) : null;
    }

    public void clear() {
        // Stores null rather than removing the field, so whether exists() then turns false depends
        // on the model's hasField.
        model.setFieldValue(fieldName, null);
    }

    public Class<T> type() {
        return type;
    }

    public TypeReference<T> typeReference() {
        return typeRef;
    }

    @Override
    public boolean equals(Object obj) {
        // An absent field never equals anything, not even another absent property. A Property
        // argument is first unwrapped to its value, and then the argument's equals is called
        // against this value.
        if (!exists()) return false;
        if ((obj != null) && (obj instanceof Property)) {
            obj = ((Property<?>) obj).get();
        }
        return (obj != null) && (obj.equals(this.get()));
    }

    public boolean equalsValue(T value) {
        // A null argument gives false, even when this value is also null.
        return (value != null) && (value.equals(this.get()));
    }
}
