package app.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.firestore.DocumentSnapshot

/** The last global/promo document read, for the screens that show the promo. */
class SnapshotLiveData {
    companion object {
        private val snapshot = MutableLiveData<DocumentSnapshot?>()

        fun postSnapshot(document: DocumentSnapshot?) = snapshot.postValue(document)

        fun getSnapshot(): LiveData<DocumentSnapshot?> = snapshot
    }
}
