package es.mellatix.gafasdat

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.camera.addCamera
import com.meta.wearable.dat.camera.removeCamera
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.WearablesError
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Módulo Expo nativo para la cámara de las gafas Meta usando el SDK Android del DAT.
 */
class GafasDatModule : Module() {

    // Alcance de las corrutinas que vigilan el registro, la sesión y la cámara.
    internal val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var vigilaRegistro: Job? = null
    internal var sesion: DeviceSession? = null
    internal var vigilaSesion: Job? = null
    internal var camara: Camera? = null
    internal var vigilaCamara: Job? = null
    // Contrato del SDK para pedir el permiso de la cámara y leer su resultado.
    internal val contratoPermiso by lazy { Wearables.RequestPermissionContract() }
    internal var promesaPermiso: Promise? = null
    /**
     * Matches the request in OnActivityResult.
     */
    internal val codigoPermiso = 5417
    internal var inicializado = false

    internal fun exige29() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw CodedException("El directo con las gafas necesita Android 10 o más nuevo.")
    }

    /** Aviso al JS. Nunca lanza. */
    internal fun aviso(tipo: String, estado: String) {
        // Send failures are swallowed so watchers and cleanup never stop on an event error.
        try { sendEvent("gafasDat", mapOf("tipo" to tipo, "estado" to estado)) } catch (_: Throwable) {}
    }

    /**
     * Each step is wrapped on its own so that one failure never skips the rest. The session itself
     * stays open.
     */
    internal fun soltarCamara() {
        try { camara?.stop() } catch (_: Throwable) {}
        try { sesion?.removeCamera() } catch (_: Throwable) {}
        // The watcher goes last, once it has told the JS of STOPPED and CLOSED.
        try { vigilaCamara?.cancel() } catch (_: Throwable) {}
        vigilaCamara = null
        camara = null
    }

    /**
     * The camera is released first because removeCamera goes through sesion, which must still be
     * set at that point. Clearing sesion earlier would skip removeCamera.
     */
    internal fun soltarTodo() {
        soltarCamara()
        try { sesion?.stop() } catch (_: Throwable) {}
        try { vigilaSesion?.cancel() } catch (_: Throwable) {}
        vigilaSesion = null
        sesion = null
    }

    override fun definition() = ModuleDefinition {
        Name("GafasDat")
        Events("gafasDat")

        // Android siempre lo usa, con o sin las gafas cerca.
        Function("disponible") { true }

        // 1) Inicializa el kit. Necesario antes de pedir permiso o conectar.
        AsyncFunction("inicializar") {
            exige29()
            val ctx = appContext.reactContext?.applicationContext
                ?: throw CodedException("La app aún está arrancando; reintenta.")
            // Initialization and the registration watcher happen only once, so repeated calls add
            // no extra collectors. Every call still returns the current registration state.
            if (!inicializado) {
              val e = Wearables.initialize(ctx).errorOrNull()
              // Wearables outlives a reloaded module: finding it already started is no failure.
              if (e != null && e != WearablesError.ALREADY_INITIALIZED) throw CodedException("El kit de las gafas no arrancó: $e")
              inicializado = true
              // El registro es asíncrono: lo seguimos y avisamos al JS de cada cambio.
              vigilaRegistro = alcance.launch { collectRegistrationState(this@GafasDatModule) }
            }
            Wearables.registrationState.value.name
        }

        Function("estadoRegistro") {
            // Before Android 10 or before initialization, the kit is never touched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !inicializado)
                "SIN_INICIAR" else Wearables.registrationState.value.name
        }

        // Lista las gafas conocidas; "?" donde no hay dato.
        Function("dispositivos") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !inicializado)
                emptyList<Map<String, String>>()
            else Wearables.devicesMetadata.map { (id, flujo) ->
                val d = try { flujo.value } catch (_: Throwable) { null }
                mapOf(
                    "id" to id.identifier,
                    "nombre" to (d?.deviceName ?: "?"),
                    "enlace" to (d?.linkState?.toString() ?: "?"),
                    "firmware" to (d?.firmwareInfo ?: "?"),
                    "compatibilidad" to (d?.compatibility?.toString() ?: "?"),
                )
            }
        }

        AsyncFunction("abrirActualizacionFirmware") {
            exige29()
            // Before inicializar the kit would throw on the main thread and crash the app.
            if (!inicializado) throw CodedException("Primero hay que inicializar.")
            val act = appContext.activityProvider?.currentActivity
                ?: throw CodedException("Abre MellaTix en pantalla y reintenta.")
            // The update screen is opened on the main thread, and the call returns before it
            // appears.
            Handler(Looper.getMainLooper()).post(FirmwareUpdateRunnable(act))
        }

        AsyncFunction("abrirActualizacionAppGafas") {
            exige29()
            if (!inicializado) throw CodedException("Primero hay que inicializar.")
            val act = appContext.activityProvider?.currentActivity
                ?: throw CodedException("Abre MellaTix en pantalla y reintenta.")
            Handler(Looper.getMainLooper()).post(GlassesAppUpdateRunnable(act))
        }

        // 2) Registro: vincula las gafas con la app Meta AI.
        AsyncFunction("registrar") {
            exige29()
            if (!inicializado) throw CodedException("Primero hay que inicializar.")
            val act = appContext.activityProvider?.currentActivity
                ?: throw CodedException("Abre MellaTix en pantalla y reintenta.")
            Handler(Looper.getMainLooper()).post(StartRegistrationRunnable(act))
        }

        // 3) Estado actual del permiso de la cámara, sin pedirlo.
        AsyncFunction("permisoCamara") Coroutine {
            exige29()
            if (!inicializado) throw CodedException("Primero hay que inicializar.")
            when (Wearables.checkPermissionStatus(Permission.CAMERA).getOrNull()) {
                is PermissionStatus.Granted -> "Granted"
                // A null result means the check itself failed, which is distinct from a denial.
                null -> "Error"
                else -> "Denied"
            }
        }

        // Pide el permiso de la cámara; el resultado llega vía onActivityResult (Granted o Denied).
        AsyncFunction("pedirPermisoCamara") { promesa: Promise ->
            exige29()
            if (!inicializado) { promesa.reject(CodedException("Primero hay que inicializar.")); return@AsyncFunction }
            val act = appContext.activityProvider?.currentActivity
            if (act == null) { promesa.reject(CodedException("Abre MellaTix en pantalla y reintenta.")); return@AsyncFunction }
            // Guarda la promesa aparcada hasta onActivityResult.
            promesaPermiso?.resolve("Denied"); promesaPermiso = promesa
            // Any earlier parked promise was already resolved as "Denied", so only one request
            // waits at a time. If launching the intent throws, the promise is cleared and rejected
            // rather than left pending.
            Handler(Looper.getMainLooper()).post {
                try {
                    act.startActivityForResult(contratoPermiso.createIntent(act, Permission.CAMERA), codigoPermiso)
                } catch (e: Throwable) {
                    promesaPermiso = null
                    promesa.reject(CodedException("No se pudo pedir el permiso de la cámara.", e))
                }
            }
        }

        OnActivityResult { _, resultado ->
            if (resultado.requestCode != codigoPermiso) return@OnActivityResult
            // A parse failure, a null status or any non-Granted status all resolve as "Denied".
            val st = try { contratoPermiso.parseResult(resultado.resultCode, resultado.data).getOrNull() } catch (_: Throwable) { null }
            promesaPermiso?.resolve(if (st is PermissionStatus.Granted) "Granted" else "Denied")
            // Clearing the promise means a repeated result resolves nothing.
            promesaPermiso = null
        }

        // 4) Abre la app Meta AI (paquete com.facebook.stella).
        AsyncFunction("abrirMetaAI") {
            exige29()
            val ctx = appContext.reactContext
                ?: throw CodedException("La app aún está arrancando; reintenta.")
            val pm = ctx.packageManager
            var i = pm.getLaunchIntentForPackage("com.facebook.stella")
            if (i == null) {
                // Si no, prueba el paquete _debug.
                i = pm.getLaunchIntentForPackage("com.facebook.stella_debug")
                if (i == null) throw CodedException("No encuentro la app Meta AI en este teléfono.")
            }
            // The start comes from a context that may not be an Activity, which Android only
            // allows with NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Handler(Looper.getMainLooper()).post(StartActivityRunnable(ctx, i))
        }

        // 5) Conecta con las gafas: abre la sesión y la cámara y avisa al JS de sus cambios.
        AsyncFunction("conectar") Coroutine {
            exige29()
            if (!inicializado) throw CodedException("Primero hay que inicializar.")
            // If a camera is already held, the call returns without opening anything new.
            // Otherwise soltarTodo drops any leftover session before a new one starts.
            if (camara != null) return@Coroutine  // ya hay cámara encendida
            soltarTodo()
            // abrirSesion stores the session and its watcher and waits until it is STARTED. If
            // addCamera fails, the session stays held until the next conectar or desconectar.
            abrirSesion(this@GafasDatModule, this@ModuleDefinition)
            val s = sesion ?: throw CodedException("Sin sesión de hardware.")
            val cam = s.addCamera().fold(CameraPassThrough, CameraOpenError)
            camara = cam
            // Unconfined: each state is told as it is set, so none is lost when the watcher stops.
            vigilaCamara = alcance.launch(Dispatchers.Unconfined) { collectCameraState(cam, this@GafasDatModule) }
            cam.stream.start().errorOrNull()?.let {
                soltarCamara()
                throw CodedException("El vídeo de las gafas no arrancó: $it")
            }
        }

        // 6) Saca una foto con la cámara ya conectada y la devuelve en JPEG base64.
        AsyncFunction("foto") Coroutine {
            exige29()
            if (!inicializado) throw CodedException("Primero hay que inicializar.")
            val cam = camara ?: throw CodedException("Conecta antes la cámara de las gafas.")
            aviso("disparado", "inicio")
            // capturarFoto waits for the video, retries once and returns the JPEG in Base64.
            val b = capturarFoto(this@GafasDatModule, this@ModuleDefinition)
            // "fin" is sent only when a JPEG was produced. Failures throw after "inicio".
            aviso("disparado", "fin")
            b
        }

        // 7) Apaga la cámara.
        Function("apagarCamara") { soltarCamara() }

        // 8) Suelta las gafas.
        Function("desconectar") { soltarTodo() }

        // Al destruir el módulo, soltarlo todo.
        OnDestroy {
            soltarTodo()
            // The registration watcher is cancelled only here. soltarTodo leaves it running.
            try { vigilaRegistro?.cancel() } catch (_: Throwable) {}
        }
    }
}
