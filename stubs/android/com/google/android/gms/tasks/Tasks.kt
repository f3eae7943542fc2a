// Stand-in for com.google.android.gms.tasks (not served here): a task that already holds its result.
package com.google.android.gms.tasks

import java.util.concurrent.TimeUnit

class Task<T>(internal val result: T)

object Tasks {
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.result
}
