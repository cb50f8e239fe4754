package unnamed;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the test spreadsheets of a Drive folder through the Google Sheets and Drive APIs, and
 * writes their results back.
 */
public class SheetsWriter {

    private static Sheets sheets;
    private static Drive drive;

    /** Builds the Sheets and Drive clients from the credentials file; a failure ends the program. */
    public static void init(Reporter reporter, RunConfig config) {
        try (InputStream in = new FileInputStream(config.getCredentials())) {
            GoogleCredentials credentials = GoogleCredentials.fromStream(in)
                    .createScoped(List.of(SheetsScopes.SPREADSHEETS, DriveScopes.DRIVE_READONLY));
            HttpCredentialsAdapter adapter = new HttpCredentialsAdapter(credentials);
            NetHttpTransport transport = new NetHttpTransport();
            Sheets.Builder sheetsBuilder = new Sheets.Builder(transport, GsonFactory.getDefaultInstance(), adapter)
                    .setApplicationName("enterprise-applications");
            Drive.Builder driveBuilder = new Drive.Builder(transport, GsonFactory.getDefaultInstance(), adapter)
                    .setApplicationName("enterprise-applications");
            if (!config.getSheetsUrl().isEmpty()) {
                sheetsBuilder.setRootUrl(config.getSheetsUrl());
                driveBuilder.setRootUrl(config.getSheetsUrl());
            }
            sheets = sheetsBuilder.build();
            drive = driveBuilder.build();
        } catch (Exception e) {
            reporter.logFatal("FATAL GOOGLE SHEETS ERROR: " + e.toString());
        }
    }

    /** The ids of the spreadsheets in that Drive folder. */
    public static List<String> readSpreadsheetIds(String folder) throws IOException {
        List<String> ids = new ArrayList<>();
        List<File> files = drive.files().list()
                .setQ("'" + folder + "' in parents and mimeType = 'application/vnd.google-apps.spreadsheet' and trashed = false")
                .setPageSize(1000)
                .setFields("files(id)")
                .execute()
                .getFiles();
        for (File file : files) {
            ids.add(file.getId());
        }
        return ids;
    }

    public static Spreadsheet getSpreadsheet(String id) throws IOException {
        return sheets.spreadsheets().get(id).execute();
    }

    /** The values of every sheet, one ValueRange a sheet, in order. */
    public static List<ValueRange> getSheetValues(Spreadsheet spreadsheet) throws IOException {
        List<String> ranges = new ArrayList<>();
        for (Sheet sheet : spreadsheet.getSheets()) {
            ranges.add(quote(sheet.getProperties().getTitle()));
        }
        return sheets.spreadsheets().values().batchGet(spreadsheet.getSpreadsheetId())
                .setRanges(ranges)
                .execute()
                .getValueRanges();
    }

    /** The number of rows from row 0 up to the first blank cell in that column. */
    public static int countRows(List<List<Object>> values, int col) {
        int count = 0;
        while (count < values.size() && !RowReader.cellAt(values.get(count), col).isEmpty()) {
            count++;
        }
        return count;
    }

    /** Adds the values of the range from:to of that sheet to the pending batch. */
    public static void writeValues(List<ValueRange> cellData, String sheetTitle, String from, String to,
                                   List<List<Object>> values) {
        synchronized (cellData) {
            cellData.add(new ValueRange().setRange(quote(sheetTitle) + "!" + from + ":" + to).setValues(values));
        }
    }

    /** Sends the pending batch of the spreadsheet in one request. */
    public static void writeBack(Spreadsheet spreadsheet, List<ValueRange> cellData) throws IOException {
        if (cellData.isEmpty()) {
            return;
        }
        BatchUpdateValuesRequest body = new BatchUpdateValuesRequest()
                .setValueInputOption("USER_ENTERED")
                .setData(cellData);
        sheets.spreadsheets().values().batchUpdate(spreadsheet.getSpreadsheetId(), body).execute();
    }

    /** " (a, b, ...)": the row's values up to the first blank one. */
    public static String rowSuffix(List<Object> row) {
        List<String> values = new ArrayList<>();
        for (int col = 0; !RowReader.cellAt(row, col).isEmpty(); col++) {
            values.add(RowReader.cellAt(row, col));
        }
        return " (" + String.join(", ", values) + ")";
    }

    private static String quote(String sheetTitle) {
        return "'" + sheetTitle.replace("'", "''") + "'";
    }
}
