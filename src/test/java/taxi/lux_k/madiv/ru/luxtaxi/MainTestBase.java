package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Kept for the tests that extend it: AppTestBase now binds ScanTaxiService for every test
 * (bindScanService), as a device binds the manifest's service.
 */
public abstract class MainTestBase extends AppTestBase {
}
