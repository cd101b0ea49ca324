// Stands for the maker's data-class compiler plugin annotation; here it only marks the class, which
// is declared a data class anyway.
package com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class DataClassGenerate
