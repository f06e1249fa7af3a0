/*
 * Runs queued actions one per run() call, in the order addStep appended them; the index never
 * resets, so calls after the last step return without running anything.
 */
package net.soldevel.Utils.manager

import java.util.ArrayList

/** 依序執行某件事，每次 run() 執行下一個 step */
class StepActionManager {

    private val stepActions: MutableList<Runnable> = ArrayList()

    private var step = 0

    fun addStep(action: Runnable): StepActionManager {
        stepActions.add(action)
        return this
    }

    fun addStep(action: () -> Unit): StepActionManager {
        stepActions.add(Runnable { action() })
        return this
    }

    fun run(): StepActionManager {
        if (stepActions.size <= step) {
            return this
        }

        val runnable = stepActions[step]

        // Advancing before running means a step that calls run() itself moves on to the next step
        // instead of repeating.
        step++

        runnable?.run()

        return this
    }
}
