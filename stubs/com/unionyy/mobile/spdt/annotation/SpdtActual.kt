// Stand-in for the maker's flavour-dispatch annotations: marks the class that a build flavour uses.
package com.unionyy.mobile.spdt.annotation

import kotlin.reflect.KClass

annotation class SpdtActual(val values: Array<KClass<*>>)

class VIVO
