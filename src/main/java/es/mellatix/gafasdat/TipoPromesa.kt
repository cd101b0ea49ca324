package es.mellatix.gafasdat

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Tipo de Promise que usan las AsyncFunction del módulo.
public val promiseType: () -> KType = { typeOf<Promise>() }
