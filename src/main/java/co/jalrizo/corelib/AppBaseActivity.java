package co.jalrizo.corelib;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own screens.
 */
public class AppBaseActivity extends AppCompatActivity {
}
