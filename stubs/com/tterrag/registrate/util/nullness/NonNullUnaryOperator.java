// Stand-in for Registrate's NonNullUnaryOperator (com.tterrag.registrate.util.nullness): only what landeno uses.
package com.tterrag.registrate.util.nullness;

@FunctionalInterface
public interface NonNullUnaryOperator<T> extends NonNullFunction<T, T> {
    default NonNullUnaryOperator<T> then(NonNullUnaryOperator<T> after) {
        return t -> after.apply(apply(t));
    }
}
