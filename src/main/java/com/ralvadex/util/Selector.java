/*
 * Filters a source collection through predicates gathered with apply, giving the matches as a
 * list, a set or the first match. The selector is mutable: each apply call narrows the same
 * instance, and the filtering runs again on every asList, asSet or first call.
 */
package com.ralvadex.util;

import com.ralvadex.cloak.utils.CollectionUtil;
import com.ralvadex.compat.function.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Selector< R > {

    private Collection< R > collection;
    private Predicate< R > predicate;

    public Selector( final Collection< R > collection ) {
        this.collection = collection;
    }

    public static < R > Selector< R > from( final Collection< R > collection ) {
        return new Selector< R >( collection );
    }

    public static < R > Selector< R > from( final R[] array ) {
        return from( Arrays.asList( array ) );
    }

    /**
     * A later predicate is joined to the earlier one with and, so an element must pass both. With
     * no predicate, every element passes.
     */
    public Selector< R > apply( final Predicate< R > p ) {
        if ( predicate == null )
            predicate = p;
        else
            predicate = predicate.and( p );
        return this;
    }

    private < T extends Collection< R > > T apply( final T result ) {
        for ( R r : collection ) {
            if ( predicate == null || predicate.of( r ) )
                result.add( r );
        }
        return result;
    }

    public Optional< R > first() {
        // Runs the full filter into a list, then wraps whatever firstOf returns in an Optional.
        // The Optional is empty when that result is null.
        return Optional.ofNullable( CollectionUtil.firstOf( asList() ) );
    }

    public List< R > asList() {
        if ( collection == null || collection.isEmpty() )
            return Collections.emptyList();
        return apply( new ArrayList< R >( collection.size() ) );
    }

    /**
     * Duplicate matches collapse by equals and hashCode. A null or empty source gives an immutable
     * empty set.
     */
    public Set< R > asSet() {
        if ( collection == null || collection.isEmpty() )
            return Collections.emptySet();
        return apply( new HashSet< R >( collection.size() ) );
    }
}
