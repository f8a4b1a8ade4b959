package com.ralvadex.compat.function;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, usable before API 24.
 *
 * @see java.util.Optional
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Throws NullPointerException for a null value; use ofNullable when it may be null.
     */
    public static <T> Optional<T> of(T value) {
        return new Optional<>(Objects.requireNonNull(value));
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    /**
     * Throws NoSuchElementException when empty.
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        if (value == null) {
            throw exceptionSupplier.get();
        }
        return value;
    }

    /**
     * A null result from the mapper gives an empty Optional.
     */
    public <U> Optional<U> map(Function1<? super T, ? extends U> mapper) {
        return value == null ? Optional.<U>empty() : Optional.<U>ofNullable(mapper.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> flatMap(Function1<? super T, ? extends Optional<? extends U>> mapper) {
        if (value == null) {
            return empty();
        }
        Optional<? extends U> result = mapper.apply(value);
        return result == null ? Optional.<U>empty() : (Optional<U>) result;
    }

    /**
     * This Optional when a value is present, otherwise the given one (empty if null).
     */
    @SuppressWarnings("unchecked")
    public Optional<T> or(Optional<? extends T> other) {
        if (value != null) {
            return this;
        }
        return other == null ? Optional.<T>empty() : (Optional<T>) other;
    }

    /**
     * Guava style: the value, or the given default when absent.
     */
    public T or(T defaultValue) {
        return orElse(defaultValue);
    }
}
