/*
 * Background WorkManager job that reloads the saved city configuration and the user's routines,
 * then schedules an itinerary alarm from the first two routines. doWork runs synchronously: it
 * sets the CityData config, starts routine loading, waits on the shared completion source and only
 * then reads the routines. A missing config ends the job as a success. Fewer than two routines
 * asks WorkManager to retry, up to the attempt cap.
 */
package com.fenrevo.fenrevo.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.AppUtils
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Routine
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver

class RecoveryRoutinesItineraries(val context: Context, params: WorkerParameters) : Worker(
    context, params
) {
    lateinit var firstRoutineSteps: ArrayList<ItinerarySteps>
    lateinit var secondRoutineSteps: ArrayList<ItinerarySteps>

    override fun doWork(): Result {

        println("Ualabee routines: runAttemptCount $runAttemptCount")
        // runAttemptCount counts from 0, so the twelfth run (count 11) returns failure instead of
        // retrying again.
        if(runAttemptCount > 10) {
            return Result.failure()
        }
        // -1 marks a missing alarm type; such runs still load routines but schedule nothing.
        val typeAlarm = inputData.getInt("alarm_type", -1)
        // Without an input time, the arrival defaults to ten minutes from now (600,000 ms).
        val arrivalTimeMillis = inputData.getLong("alarm_time_in_millis", (System.currentTimeMillis() + (10 * 60 * 1000)))

        val cityConfig  = AppUtils.loadSavedCityConfig(context)

        if(cityConfig == null) {
            return Result.success()
        } else {
            // Removes every entry in this shared preferences file before the config is applied and
            // the routines are reloaded.
            context.getSharedPreferences(context.getString(R.string.clave_compartida), Context.MODE_PRIVATE).edit().clear().apply()
            CityData.getInstance().config = cityConfig

            UalabeeUser.loadRoutines(context)

            // Blocks this background worker thread until UalabeeUser signals through
            // routinesLoadedSource, so the routines are read only after loading.
            Tasks.await(AppUtils.routinesLoadedSource.task.addOnCompleteListener {
                onRoutinesLoaded(it)
            })

            // CARGA DE DATOS DE LAS RUTAS
            if (UalabeeUser.getInstance().getRoutines().size < 2) {
                println("Ualabee routines: fewer than two routines loaded")
                return Result.retry()
            }
            // Each itinerary is a list of steps, and only its first element is kept, giving one
            // entry per itinerary of routine 0.
            firstRoutineSteps = (UalabeeUser.getInstance().getRoutines()[0] as Routine).routineItineraries.map {
                (it as ArrayList<ItinerarySteps>)[0]
            } as ArrayList<ItinerarySteps>
            secondRoutineSteps = (UalabeeUser.getInstance().getRoutines()[1] as Routine).routineItineraries.map {
                (it as ArrayList<ItinerarySteps>)[0]
            } as ArrayList<ItinerarySteps>

            return if(firstRoutineSteps == null) {
                println("Ualabee routines: arrays equals to null")
                Result.retry()
            } else {
                if (typeAlarm != -1) {
                    println("Ualabee routines: setShowArrivalTimeAlarm")
                    // Routine 0 steps go first and routine 1 steps second, together with the alarm
                    // type and arrival time.
                    RoutineAlarmReceiver.scheduleItinerariesAlarm(context,firstRoutineSteps,secondRoutineSteps,typeAlarm, arrivalTimeMillis)
                }
                Result.success()
            }
        }
    }

    companion object {
        /**
         * Only logs; the worker continues because of Tasks.await, not because of this listener.
         */
        private fun onRoutinesLoaded(task: Task<Boolean>) {
            println("Ualabee routines: load routines complete")
        }
    }
}
