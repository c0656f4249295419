/*
 * ViewModel owning one LiveDataCursor for the application; it starts with no URI and queries
 * nothing until setParams gives one, and onCleared closes it before base cleanup, ending its
 * thread pool and cursors.
 */
package renbezo.arch;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class AcuVm extends AndroidViewModel {
  public final LiveDataCursor cursor;

  public AcuVm(Application application) {
    super(application);

    this.cursor = new LiveDataCursor(application);
  }

  @Override
  protected final void onCleared() {
    cursor.close();

    super.onCleared();
  }
}
