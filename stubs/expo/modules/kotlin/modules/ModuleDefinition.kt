/*
 * Stand-in for Expo's module definition DSL (expo-modules-core), with the host's part: the
 * definition keeps each function under its name, and the host calls one by name with a list of
 * arguments and runs OnCreate and OnDestroy. An AsyncFunction runs on the calling thread and its
 * result is what the promise would resolve to; a JavaScript number is converted to a Double
 * parameter, as the real runtime does.
 */
package expo.modules.kotlin.modules

import kotlin.reflect.typeOf

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, functions, onCreate, onDestroy) }

class ModuleDefinitionData(
    val name: String,
    private val functions: Map<String, (List<Any?>) -> Any?>,
    private val onCreate: () -> Unit,
    private val onDestroy: () -> Unit,
) {
    fun call(function: String, args: List<Any?>): Any? =
        requireNotNull(functions[function]) { "No function $function in $name" }(args)

    fun create() = onCreate()

    fun destroy() = onDestroy()
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    var name = ""
    val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
    var onCreate: () -> Unit = {}
    var onDestroy: () -> Unit = {}

    fun Name(name: String) {
        this.name = name
    }

    // The host delivers every event the module sends, so the declared names are not kept.
    fun Events(vararg names: String) {}

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args -> body(arg(args, 0)) }
    }

    inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
        functions[name] = { args -> body(arg(args, 0), arg(args, 1)) }
    }

    inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(
        name: String, crossinline body: (P0, P1, P2, P3) -> R,
    ) {
        functions[name] = { args -> body(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3)) }
    }

    fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

    inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
        Function<R, P0>(name) { body(it) }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    inline fun <reified T> arg(args: List<Any?>, index: Int): T {
        val value = args.getOrNull(index)
        return (if (value is Number && typeOf<T>().classifier == Double::class) value.toDouble() else value) as T
    }
}
