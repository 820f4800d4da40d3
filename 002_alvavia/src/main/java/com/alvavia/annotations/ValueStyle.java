package com.alvavia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.immutables.value.Value;

/** Immutables style: the generated builder is named after the type, as in {@code Immutable<Type>.<Type>Builder}. */
@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.CLASS)
@Value.Style(typeBuilder = "*Builder")
public @interface ValueStyle {
}
