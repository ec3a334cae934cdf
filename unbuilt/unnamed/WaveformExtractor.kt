/*
 * Kept out of the build: the members of unnamed.WaveformExtractor that refer to names that exist
 * nowhere in this program (minified library types, MainApplication, MediaHostListener). Nothing
 * calls them. They stand here unchanged, in the class and companion shape they had.
 *
 * The companion also holds
 * the shared state that binds one React surface and one headless task to the current React host.
 * It adds static helpers for type substitution, coroutine scopes, edge-effect pulls and cue text
 * sizing, while subclasses supply create, update, query and close.
 */
package unnamed

import android.content.ContextWrapper
import android.os.Build
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import android.widget.EdgeEffect
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.ReactHostImpl
import com.quarefen.podwise.MainApplication
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.CancellationException

abstract class WaveformExtractor {

    abstract fun setEnabled(enabled: Boolean)

    abstract fun create(source: l10, config: h20): aa2?

    abstract fun update(target: aa2, value: p84)

    abstract fun query(target: aa2, index: Int): Map<*, *>?

    abstract fun close(target: aa2)

    companion object {
        // Surface built by attachMediaSurface. On a host change it is released through e() and set
        // to null, so the next call builds a new one.
        @JvmField
        var reactSurface: n66? = null

        // Host that the surface, listener and task are bound to. attachMediaSurface compares it by
        // identity to detect a host change.
        @JvmField
        var reactHost: r26? = null

        // Sticky request flag. Any call with requestTask true sets it, and only a host change
        // clears it, so a task requested before the React context exists still starts on a later
        // call.
        @JvmField
        var taskRequested: Boolean = false

        @JvmField
        var taskContext: fz2? = null

        // Set together with taskContext when the task starts and cleared together on a host
        // change. A non-null value stops a second task from being started.
        @JvmField
        var taskId: Int? = null

        // One shared instance, so the exact reference added to a host's listener list can later be
        // removed from it.
        @JvmField
        val hostListener = MediaHostListener()

        @JvmStatic
        fun findHolderById(handler: hd, id: Int): bd? {
            // Does a linear scan of layoutNodeToHolder and returns the first holder whose key's y
            // equals id, or null when none matches.
            val entry = handler.layoutNodeToHolder.entries.firstOrNull { (it.key as ru3).y == id }
            return entry?.value as bd?
        }

        // Keeps one React surface and one headless task bound to the current React host.
        @JvmStatic
        fun attachMediaSurface(wrapper: ContextWrapper, requestTask: Boolean) {
            // Must run on the main thread. Otherwise check throws IllegalStateException.
            check(Looper.myLooper() == Looper.getMainLooper())
            // Throws if the application has no current React host.
            val host = requireNotNull((wrapper.applicationContext as MainApplication).currentReactHost())
            if (reactHost !== host) {
                // On a host change the old task is stopped through b with its id before its state
                // is cleared. Then the surface is released and the listener moves to the new host.
                taskRequested = false
                val runningTaskId = taskId
                if (runningTaskId != null) {
                    taskContext?.b(runningTaskId)
                }
                taskContext = null
                taskId = null
                reactSurface?.e()
                reactSurface = null
                val previous = reactHost
                if (previous != null) {
                    (previous as ReactHostImpl).r.remove(hostListener)
                }
                reactHost = host
                (host as ReactHostImpl).r.add(hostListener)
            }
            // A false requestTask never clears an earlier request.
            if (requestTask) {
                taskRequested = true
            }
            // The surface is built once per host and reused on later calls while the host stays
            // the same.
            if (reactSurface == null) {
                val appContext = wrapper.applicationContext
                val surface = n66(appContext, "PodwiseMedia", null)
                val view = o66(appContext, surface)
                view.setShouldLogContentAppeared(true)
                surface.b(view)
                surface.a(host as ReactHostImpl)
                surface.d()
                reactSurface = surface
            }
            // The React context can be null before the host is ready. The task then starts on a
            // later call that finds the context, still requested and not yet running.
            val reactContext: ReactContext? = (host as ReactHostImpl).d()
            if (reactContext != null && taskRequested && taskId == null) {
                val context = ab.p(reactContext)
                taskContext = context
                taskId = context.c(dz2("PodwiseMediaTask", Arguments.createMap(), 0L, true, l81.J))
            }
        }

        @JvmStatic
        fun withDefaultJob(context: u21): g11 =
            g11(if (context.get(uy4.I) == null) context.plus(uj3(null)) else context)

        @JvmStatic
        fun requireSimpleType(type: ot3): l47? {
            // Returns the unwrapped type only when it is an l47. Otherwise it logs the type and
            // returns null.
            val simple = type.m0() as? l47
            if (simple != null) {
                return simple
            }
            yp2.m("This is should be simple type: ", type)
            return null
        }

        // Awaits final-pass events until no entry of the latest event is flagged.
        @JvmStatic
        suspend fun awaitFinalWhileFlagged(scope: pk7) {
            // Starts from the current event's entries and keeps awaiting final-pass events until
            // none of the latest entries has d set. An event with no entries ends the loop at
            // once.
            var changes: List<*> = scope.D.Q.a
            while (changes.any { (it as tk5).d }) {
                changes = (scope.a(nk5.Final) as lk5).a
            }
        }

        @JvmStatic
        fun startHandlerCoroutine(scope: xk5, block: Function2<*, *, *>, continuation: kk7): Any? {
            val context = continuation.context
            // Wraps the block with the caller's context and creates a cancellable continuation
            // tied to the caller before the handler exists.
            val task = hl2(context, block, null)
            val node = scope as rk7
            val cancellable = uh0(1, to6.s(continuation))
            cancellable.u()
            val handler = pk7(node, cancellable)
            val suspended = e31.COROUTINE_SUSPENDED
            // Registering the handler and starting the block happen together under node.S, so
            // anything else holding that lock sees either neither step or both.
            synchronized(node.S) {
                node.R.b(handler)
                hp6(to6.s(to6.k(handler, handler, task)), suspended).resumeWith(Result.success(Unit))
            }
            // Installs the qk7 callback built on the handler, then reads the outcome.
            cancellable.w(qk7(0, handler))
            val result = cancellable.s()
            // Returns COROUTINE_SUSPENDED while the handler is still running. Otherwise it returns
            // Unit and drops the value.
            return if (result === suspended) result else Unit
        }

        @JvmStatic
        fun cancelScope(scope: d31, cause: CancellationException?) {
            // Cancels the scope's entry under uy4.I with cause when it exists. A scope without one
            // is only logged.
            val job = scope.g().get(uy4.I) as sj3?
            if (job != null) {
                job.c(cause)
                return
            }
            yp2.m("Scope cannot be cancelled because it does not have a job: ", scope)
        }

        @JvmStatic
        fun runScoped(block: Function2<*, *, *>, continuation: k11): Any? {
            // Builds an mr6 over the caller's continuation and context and hands the block to
            // xu4.C to run with it.
            val coroutine = mr6(continuation, continuation.context)
            return xu4.C(coroutine, true, coroutine, block)
        }

        @JvmStatic
        fun getDistance(effect: EdgeEffect): Float {
            // Returns 0 below API 31, where the distance is not queried.
            if (Build.VERSION.SDK_INT >= 31) {
                return aw1.b(effect)
            }
            return 0.0f
        }

        @JvmStatic
        fun backingField(property: zp3): Field? {
            // Returns null when k88.c finds no implementation for the property.
            val impl = k88.c(property) ?: return null
            return impl.I.value as Field?
        }

        @JvmStatic
        fun javaMethod(function: mo3): Method? {
            // Returns null when no callable is found or its member is not a Method.
            val callable = k88.a(function)
            val member = callable?.p()?.b()
            return member as? Method
        }

        @JvmStatic
        fun containerClassFor(
            container: st5, forProperty: Boolean, forField: Boolean, isConst: Boolean?,
            includeInterfaces: Boolean, finder: nd4, version: pn4,
        ): fc6? {
            // Checks run in a fixed order: property cases, then companion fields, then a facade
            // source. The first match wins, and null means no container class was found.
            val source = container.c
            val interfaceKind = sr5.INTERFACE
            if (forProperty) {
                if (isConst == null) {
                    // Property lookups need isConst, so a null value throws IllegalStateException
                    // here.
                    throw IllegalStateException("isConst should not be null for property (container=$container)")
                }
                if (container is qt5 && container.g == interfaceKind) {
                    // A property in an interface resolves to that interface's nested
                    // "DefaultImpls" class.
                    return hv2.j(finder, container.f.d(tt4.e("DefaultImpls")), version)
                }
                if (isConst && container is rt5) {
                    val facade = (source as? im3)?.y
                    if (facade != null) {
                        // Turns the facade's internal name into a dotted one, for example "a/b/C"
                        // into "a.b.C". Dots in the relative part then become '$' to name the
                        // nested class, which is prefixed with the parent package unless that
                        // package is empty.
                        val className = fn2(facade.d().replace('/', '.'))
                        val parent = className.b()
                        val shortName = className.a.f()
                        val qualified = y83.T(shortName).a
                        qualified.c()
                        val relativeName = qualified.a.replace('.', '$')
                        val found = finder.E(if (!parent.a.c()) "$parent.$relativeName" else relativeName)
                        return found?.y as fc6?
                    }
                }
            }
            // A companion's field resolves to the outer class only for classes and enum classes,
            // or for interfaces and annotation classes when includeInterfaces is true.
            if (forField && container is qt5 && container.g == sr5.COMPANION_OBJECT) {
                val outer = container.e
                if (outer != null) {
                    val kind = outer.g
                    if (kind == sr5.CLASS || kind == sr5.ENUM_CLASS || includeInterfaces && (kind == interfaceKind || kind == sr5.ANNOTATION_CLASS)) {
                        return (outer.c as? lt3)?.x
                    }
                }
            }
            if (container is rt5 && source is im3) {
                // Uses the source's own class when present. Otherwise it looks the class up by the
                // source's name.
                return source.A ?: hv2.j(finder, source.a(), version)
            }
            return null
        }

        @JvmStatic
        fun performListAction(node: yw6) {
            // Looks up the action stored under xw6.a, calls it with an empty list, and calls
            // qi4.c() only when it returns true and the list's first element is non-null.
            val results = ArrayList<Any?>()
            val key: kx6 = xw6.a
            val entry = node.x.g(key) as a4?
            if (entry != null) {
                @Suppress("UNCHECKED_CAST")
                val action = entry.b as Function1<Any?, Any?>?
                if (action != null && action.invoke(results) as Boolean && results[0] != null) {
                    qi4.c()
                }
            }
        }

        @JvmStatic
        fun failureDescription(matcher: al0, item: ii3): String? {
            // Returns the matcher's description when the item is rejected and null when it is
            // accepted.
            if (!matcher.a(item)) {
                return matcher.description
            }
            return null
        }

        @JvmStatic
        fun isScopeActive(scope: d31): Boolean {
            // A scope with no entry under uy4.I counts as active.
            val job = scope.g().get(uy4.I) as sj3?
            if (job != null) {
                return job.b()
            }
            return true
        }

        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // Below API 31, onPull is applied and deltaDistance is returned unchanged as the
            // consumed amount.
            if (Build.VERSION.SDK_INT >= 31) {
                return aw1.c(effect, deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        // Clears the text size and strips absolute and relative size spans from the text.
        @JvmStatic
        fun clearTextSize(cue: a61) {
            // These sentinels mark the size as unset. scaleBySizeType passes −Float.MAX_VALUE
            // straight through.
            cue.k = -Float.MAX_VALUE
            cue.j = Int.MIN_VALUE
            val text = cue.a
            if (text is Spanned) {
                // A read-only Spanned is copied into a SpannableString so its spans can be
                // removed. cue.b is cleared with it.
                if (text !is Spannable) {
                    cue.a = SpannableString.valueOf(text)
                    cue.b = null
                }
                val spannable = cue.a as Spannable
                for (span in spannable.getSpans(0, spannable.length, Any::class.java)) {
                    if (span is AbsoluteSizeSpan || span is RelativeSizeSpan) {
                        spannable.removeSpan(span)
                    }
                }
            }
        }

        @JvmStatic
        fun replaceArguments(type: l47, arguments: List<*>, attributes: x18): l47 {
            // Returns the same instance when nothing changes, and changes only the attributes when
            // there are no arguments.
            if (arguments.isEmpty() && attributes === type.i0()) {
                return type
            }
            if (arguments.isEmpty()) {
                return type.replaceAttributes(attributes)
            }
            // An h12 is rebuilt with its own fields and the new arguments instead of going through
            // y83.P.
            if (type is h12) {
                return h12(type.y, type.A, type.B, arguments, type.D, *type.E)
            }
            return y83.P(attributes, type.j0(), arguments, type.k0())
        }

        // Bit 2 of defaults takes the type's own annotations.
        @JvmStatic
        fun replaceTypeArguments(type: ot3, arguments: List<*>, annotations: vf?, defaults: Int): ot3? {
            var newAnnotations = annotations
            if ((defaults and 2) != 0) {
                newAnnotations = type.annotations
            }
            // Because && binds tighter than ||, this is true when new non-empty arguments differ
            // from the type's own, or when the annotations differ.
            if (arguments.isNotEmpty() && arguments !== type.h0() || newAnnotations !== type.annotations) {
                // An empty le2 annotation set is replaced by sy4.A before it is merged into the
                // type's attributes.
                val attributes = jy1.w(type.i0(), if (newAnnotations is le2 && newAnnotations.isEmpty()) sy4.A else newAnnotations)
                val unwrapped = type.m0()
                if (unwrapped is bh2) {
                    // A bh2 has its y and A bounds each rebuilt with the same arguments and
                    // attributes.
                    return y83.m(replaceArguments(unwrapped.y, arguments, attributes), replaceArguments(unwrapped.A, arguments, attributes))
                }
                if (unwrapped is l47) {
                    return replaceArguments(unwrapped, arguments, attributes)
                }
                // Any other unwrapped type gives null after yp2.a().
                yp2.a()
                return null
            }
            return type
        }

        // Bit 1 of defaults takes the type's own arguments, bit 2 its own attributes.
        @JvmStatic
        fun replaceArgumentsWithDefaults(type: l47, arguments: List<*>?, attributes: x18?, defaults: Int): l47 =
            replaceArguments(
                type,
                if ((defaults and 1) != 0) type.h0() else arguments!!,
                if ((defaults and 2) != 0) type.i0() else attributes!!,
            )
    }
}
