/*
 * Adapts the SystemIdInfoDao lookup and removal calls to take a WorkGenerationalId, splitting it
 * into its work spec id and generation.
 */
package androidx.work.impl.model

fun SystemIdInfoDao.systemIdInfo(id: WorkGenerationalId) =
    getSystemIdInfo(id.workSpecId, id.generation)

fun SystemIdInfoDao.removeSystemIdInfo(id: WorkGenerationalId) =
    removeSystemIdInfo(id.workSpecId, id.generation)
