// Stand-in for Registrate's NonNullFunction (com.tterrag.registrate.util.nullness): only what landeno uses.
package com.tterrag.registrate.util.nullness;

import java.util.function.Function;

@FunctionalInterface
public interface NonNullFunction<T, R> extends Function<T, R> {
    @Override
    R apply(T t);
}
