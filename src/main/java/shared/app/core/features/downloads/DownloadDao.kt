/*
 * Room access to the downloads table: insert adds or overwrites a row, and getAll reads every row
 * at once. Both calls block the calling thread, so every caller runs them off the main thread.
 */
package shared.app.core.features.downloads

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DownloadDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: DownloadContentEntity)

    @Query("SELECT * FROM download_content_table")
    fun getAll(): List<DownloadContentEntity>
}
