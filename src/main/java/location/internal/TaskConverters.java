package location.internal;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/** Turns the Boolean task of an unregistration into the Void task removeLocationUpdates returns. */
final class TaskConverters implements Continuation {
  static final TaskConverters INSTANCE = new TaskConverters();

  private TaskConverters() {
  }

  @Override
  public Object then(Task task) {
    return null;
  }
}
