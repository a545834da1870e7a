/*
 * Calls insert once per tag, pairing each tag with the same id; an empty set inserts nothing.
 */
package androidx.work.impl.model

fun WorkTagDao.insertTags(id: String, tags: Set<String>) = tags.forEach { tag ->
    insert(WorkTag(tag, id))
}
