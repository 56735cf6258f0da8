/*
 * Shows a dialog where the user picks engine hash size, tablebase cache, playing strength, CPU
 * count and tablebase kind from spinners, and edits opening-book and tablebase paths. The
 * constructor stores each starting value with its allowed min/max. onCreate turns starting values
 * into spinner positions with the *ToIndex helpers and greys out positions outside the allowed
 * range through OptionRangeAdapter. onItemSelected turns positions back into values in the same
 * fields. onStop feeds those fields and the two text fields to buildSetOptionCommands and hands
 * the result to engine.setOptions. Position 0 means "not set" everywhere and makes the matching
 * option vanish from the commands.
 */
package com.google.android.chess;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Holds both the allowed ranges and the current choices in its fields; the choices change as
 * spinners report selections and are read once when the dialog stops.
 */
public final class EngineOptionsDialog extends Dialog implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener
{
    // Enables only the entries whose value lies between the given minimum and maximum.
    class OptionRangeAdapter extends ArrayAdapter<String>
    {

        /**
         * Returning false makes the spinner ask isEnabled for each row, so out-of-range rows are
         * shown disabled.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Position 0, the "-" entry, stays selectable even when no other position is in range.
            return position == 0 || minEnabledIndex <= position && position <= maxEnabledIndex;
        }

        private int minEnabledIndex;
        private int maxEnabledIndex;

        /**
         * Walks positions 1..14 and works out the value each one stands for: kind 0 gives 1 <<
         * (index - 1) MB, kind 1 gives 1100 + 100 * index, kind 2 gives cpuCounts[index], kind 3
         * gives the index itself. The first and last positions whose value lies in [minValue,
         * maxValue] become the enabled bounds. For example, kind 0 with min 16 and max 256 enables
         * positions 5 (16MB) through 9 (256MB).
         */
        public OptionRangeAdapter(Context context, int resource, String labels[], int minValue, int maxValue, int valueKind)
        {
            super(context, resource, labels);
            // Starting with min above max means that, if no value fits the range, the bounds stay
            // crossed and only position 0 is enabled.
            minEnabledIndex = 100;
            maxEnabledIndex = 0;
            int power = 1;
            int eloValue = 1200;
            for(int index = 1; index <= 14;)
            {
                int value;
                switch(valueKind)
                {
                default:
                    value = power;
                    break;

                case 3:
                    value = index;
                    break;

                case 2:
                    value = EngineOptionsDialog.cpuCounts[index];
                    break;

                case 1:
                    value = eloValue;
                    break;
                }
                if(minValue <= value && value <= maxValue)
                {
                    if(index < minEnabledIndex)
                        minEnabledIndex = index;
                    if(index > maxEnabledIndex)
                        maxEnabledIndex = index;
                }
                power <<= 1;
                index++;
                eloValue += 100;
            }

        }
    }


    public EngineOptionsDialog(Context context, UciEngine engine, String title, int minHash, int hashSize, int maxHash, 
            int minTablebaseCache, int tablebaseCache, int maxTablebaseCache, int minElo, int elo, int maxElo, 
            int minCpus, int cpus, int maxCpus, int cpuOptionStyle, int minTablebase, int tablebaseType, 
            int maxTablebase, int gaviotaOptionStyle, int bookOptionStyle, String bookPath)
    {
        super(context);
        this.context = context;
        this.engine = engine;
        this.title = title;
        this.minHash = minHash;
        this.hashSize = hashSize;
        this.maxHash = maxHash;
        this.minTablebaseCache = minTablebaseCache;
        this.tablebaseCache = tablebaseCache;
        this.maxTablebaseCache = maxTablebaseCache;
        this.minElo = minElo;
        this.elo = elo;
        this.maxElo = maxElo;
        this.minCpus = minCpus;
        this.cpus = cpus;
        this.maxCpus = maxCpus;
        this.cpuOptionStyle = cpuOptionStyle;
        this.minTablebase = minTablebase;
        this.tablebaseType = tablebaseType;
        this.maxTablebase = maxTablebase;
        this.gaviotaOptionStyle = gaviotaOptionStyle;
        this.bookOptionStyle = bookOptionStyle;
        this.bookPath = bookPath;
    }

    /**
     * Returns the first position whose size is at least sizeMb, rounding up. For example, 100
     * skips 64 at position 7 and lands on 128 at position 8. Zero, negative values and anything
     * above 8192 give position 0.
     */
    private final int hashSizeToIndex(int sizeMb)
    {
        int index = 0;
        if(sizeMb > 0)
        {
            int entrySize = 1;
            for(int position = 1; position < hashLabels.length;)
            {
                if(sizeMb <= entrySize)
                {
                    index = position;
                    break;
                }
                entrySize <<= 1;
                position++;
            }

        }
        return index;
    }

    // Builds the UCI "setoption" commands for the chosen settings, ending with "isready".
    public static final String buildSetOptionCommands(int hash, int tablebaseType, int tablebaseCache, int gaviotaStyle, int bookStyle, String bookFile, String tablebasePath, int elo, int cpus, int cpuStyle)
    {
        StringBuilder commands = new StringBuilder(256);
        // Each optional setting is left out when it is 0 or empty, so the engine keeps its own
        // default for it.
        if(hash > 0)
        {
            commands.append("setoption name Hash value ");
            commands.append(hash);
            commands.append('\n');
        }
        // Any non-empty book text turns on OwnBook. bookStyle 0 names the option "Book File" and
        // any other value names it "Book file 1".
        if(bookFile != null && bookFile.length() > 0)
        {
            commands.append("setoption name OwnBook value true\n");
            if(bookStyle == 0)
                commands.append("setoption name Book File value ");
            else
                commands.append("setoption name Book file 1 value ");
            commands.append(bookFile);
            commands.append('\n');
        }
        // tablebaseType follows the order of tablebaseNames: 1 Nalimov, 2 Gaviota, 3 Scorpio
        // bitbases, 4 RobboBases, 5 Syzygy. 0 sends nothing. A cache line is sent only when
        // tablebaseCache is positive, but the path line is always sent for the chosen type.
        if(tablebaseType == 1)
        {
            if(tablebaseCache > 0)
            {
                commands.append("setoption name NalimovCache value ");
                commands.append(tablebaseCache);
                commands.append('\n');
            }
            commands.append("setoption name NalimovPath value ");
            commands.append(tablebasePath);
            commands.append('\n');
        } else
        if(tablebaseType == 2)
        {
            if(tablebaseCache > 0)
            {
                // gaviotaStyle picks between two naming schemes for the same Gaviota enable, cache
                // and path options.
                if(gaviotaStyle == 0)
                {
                    commands.append("setoption name TB Endgame value Gaviota\n");
                    commands.append("setoption name GaviotaTbCache value ");
                } else
                {
                    commands.append("setoption name Use Gaviota tablebases value true\n");
                    commands.append("setoption name Gaviota tablebase cache size value ");
                }
                commands.append(tablebaseCache);
                commands.append('\n');
            }
            if(gaviotaStyle == 0)
                commands.append("setoption name GaviotaTbPath value ");
            else
                commands.append("setoption name Gaviota tablebase path value ");
            commands.append(tablebasePath);
            commands.append('\n');
        } else
        if(tablebaseType == 3)
        {
            if(tablebaseCache > 0)
            {
                commands.append("setoption name Bitbases Cache Size value ");
                commands.append(tablebaseCache);
                commands.append('\n');
            }
            commands.append("setoption name Bitbases Path value ");
            commands.append(tablebasePath);
            commands.append('\n');
        } else
        if(tablebaseType == 4)
        {
            if(tablebaseCache > 0)
            {
                commands.append("setoption name RobboTotalBaseCacheSize value ");
                commands.append(tablebaseCache);
                commands.append('\n');
            }
            commands.append("setoption name RobboTotalBaseDirectory value ");
            commands.append(tablebasePath);
            // RobboBases needs an extra value-less RegisterRobboTotalBases command after the
            // directory is set.
            commands.append("\nsetoption name RegisterRobboTotalBases\n");
        } else
        if(tablebaseType == 5)
        {
            // Syzygy gets no cache line, so tablebaseCache is ignored for this type.
            commands.append("setoption name Syzygy value true\n");
            commands.append("setoption name SyzygyPath value ");
            commands.append(tablebasePath);
            commands.append('\n');
        }
        if(elo > 0)
        {
            // A rating is sent only together with UCI_LimitStrength, which turns on strength
            // limiting.
            commands.append("setoption name UCI_LimitStrength value true\n");
            commands.append("setoption name UCI_Elo value ");
            commands.append(elo);
            commands.append('\n');
        }
        if(cpus > 0)
        {
            // cpuStyle chooses the option name the engine uses for its thread count: 0 Cores, 1
            // Threads, 2 Processors, 3 CPUs.
            switch(cpuStyle)
            {
            case 0:
                commands.append("setoption name Cores value ");
                break;

            case 1:
                commands.append("setoption name Threads value ");
                break;

            case 2:
                commands.append("setoption name Processors value ");
                break;

            case 3:
                commands.append("setoption name CPUs value ");
                break;

            default:
                break;
            }
            commands.append(cpus);
            commands.append('\n');
        }
        // The trailing isready asks the engine to confirm once it has processed the options.
        commands.append("isready\n");
        return commands.toString();
    }

    /**
     * Position k stands for 1100 + 100 * k, and the rating is rounded up to the next position. For
     * example, 1250 passes 1200 at position 1 and lands on 1300 at position 2. Ratings above 2500
     * or not positive give position 0.
     */
    private final int eloToIndex(int rating)
    {
        int index = 0;
        if(rating > 0)
        {
            int position = 1;
            int entryElo = 1200;
            while(position < eloLabels.length) 
            {
                if(rating <= entryElo)
                {
                    index = position;
                    break;
                }
                position++;
                entryElo += 100;
            }
        }
        return index;
    }

    /**
     * Returns the first position whose cpuCounts entry is at least count. For example, 12 passes
     * 10 at position 10 and lands on 16 at position 11. Counts above 128 give 0.
     */
    private final int cpuCountToIndex(int count)
    {
        int index = 0;
        if(count > 0)
        {
            for(int position = 1; position < cpuLabels.length; position++)
                if(count <= cpuCounts[position])
                {
                    index = position;
                    break;
                }

        }
        return index;
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.UDone)
            dismiss();
    }

    @Override
    @SuppressLint("SdCardPath")
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // FEATURE_NO_TITLE must be requested before setContentView. The
        // title goes into R.id.Title instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.uci);
        ((TextView)findViewById(R.id.Title)).setText(title);
        // These lookups depend on the views that setContentView above has just created.
        Spinner hashSpinner = (Spinner)findViewById(R.id.Hash);
        Spinner tablebaseCacheSpinner = (Spinner)findViewById(R.id.TBCache);
        Spinner eloSpinner = (Spinner)findViewById(R.id.ELO);
        Spinner cpuSpinner = (Spinner)findViewById(R.id.CPU);
        Spinner tablebaseTypeSpinner = (Spinner)findViewById(R.id.TBTP);
        // The last argument picks how the adapter turns a position into a value, and it must match
        // the label array. The hash and cache spinners share hashLabels with kind 0.
        hashSpinner.setAdapter(new OptionRangeAdapter(context, android.R.layout.simple_spinner_item, hashLabels, minHash, maxHash, 0));
        tablebaseCacheSpinner.setAdapter(new OptionRangeAdapter(context, android.R.layout.simple_spinner_item, hashLabels, minTablebaseCache, maxTablebaseCache, 0));
        eloSpinner.setAdapter(new OptionRangeAdapter(context, android.R.layout.simple_spinner_item, eloLabels, minElo, maxElo, 1));
        cpuSpinner.setAdapter(new OptionRangeAdapter(context, android.R.layout.simple_spinner_item, cpuLabels, minCpus, maxCpus, 2));
        tablebaseTypeSpinner.setAdapter(new OptionRangeAdapter(context, android.R.layout.simple_spinner_item, tablebaseNames, minTablebase, maxTablebase, 3));
        // Starting values are rounded up to a position, so a hash of 100 shows as 128MB. If
        // onItemSelected reports that position, the rounded value replaces the original.
        hashSpinner.setSelection(hashSizeToIndex(hashSize));
        tablebaseCacheSpinner.setSelection(hashSizeToIndex(tablebaseCache));
        eloSpinner.setSelection(eloToIndex(elo));
        cpuSpinner.setSelection(cpuCountToIndex(cpus));
        tablebaseTypeSpinner.setSelection(tablebaseType);
        // Listeners are attached only after the adapters and initial selections are in place.
        hashSpinner.setOnItemSelectedListener(this);
        tablebaseCacheSpinner.setOnItemSelectedListener(this);
        eloSpinner.setOnItemSelectedListener(this);
        cpuSpinner.setOnItemSelectedListener(this);
        tablebaseTypeSpinner.setOnItemSelectedListener(this);
        EditText bookField = (EditText)findViewById(R.id.BOOK);
        // A null bookPath means the engine has no book option, so the field stays disabled. An
        // empty path gets a default file, and a relative name is placed under the book folder.
        if(bookPath != null)
        {
            if(bookPath.length() == 0)
                bookPath = "/sdcard/book/book.bin";
            else
            if(!bookPath.startsWith("/"))
                bookPath = "/sdcard/book/" + bookPath;
            bookField.setText(bookPath);
            bookField.setEnabled(true);
        } else
        {
            bookField.setEnabled(false);
        }
        EditText tablebasePathField = (EditText)findViewById(R.id.TBPath);
        // The path field is filled with the default folder for the starting tablebase type.
        // Choosing another type later does not change this text.
        if(tablebaseType > 0)
        {
            tablebasePathField.setText(tablebasePaths[tablebaseType]);
            tablebasePathField.setEnabled(true);
        } else
        {
            tablebasePathField.setEnabled(false);
        }
        findViewById(R.id.UDone).setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterview, View view, int position, long id)
    {
        // Each case undoes the matching *ToIndex helper, so a position becomes the value that
        // position stands for.
        int value;
        switch(adapterview.getId())
        {
        default:
            break;

        // Each position stands for 1 << (position - 1) MB, so position 8 gives 128. Position 0 yields 0,
        // which buildSetOptionCommands skips.
        case R.id.Hash:
            if(position > 0)
                value = 1 << position - 1;
            else
                value = 0;
            hashSize = value;
            break;

        case R.id.TBCache:
            if(position > 0)
                value = 1 << position - 1;
            else
                value = 0;
            tablebaseCache = value;
            break;

        case R.id.ELO:
            // For example, position 3 gives 3 * 100 + 1100 = 1400, matching the "1400 ELO" label.
            if(position > 0)
                value = position * 100 + 1100;
            else
                value = 0;
            elo = value;
            break;

        case R.id.CPU:
            // cpuCounts turns the position into a real count, because positions 11 to 14 jump to
            // 16, 32, 64 and 128.
            if(position > 0)
                value = cpuCounts[position];
            else
                value = 0;
            cpus = value;
            break;

        case R.id.TBTP:
            // The position is stored directly as the type code used by buildSetOptionCommands and
            // tablebasePaths.
            tablebaseType = position;
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterview)
    {
    }

    // Sends the resulting option commands to the engine.
    @Override
    public void onStop()
    {
        EditText bookField = (EditText)findViewById(R.id.BOOK);
        EditText tablebasePathField = (EditText)findViewById(R.id.TBPath);
        // The paths are read from the text fields at this point, so any edits the user typed are
        // what get sent.
        engine.setOptions(buildSetOptionCommands(hashSize, tablebaseType, tablebaseCache, gaviotaOptionStyle, bookOptionStyle, bookField.getText().toString(), tablebasePathField.getText().toString(), elo, cpus, cpuOptionStyle));
    }

    /**
     * Position k (k >= 1) stands for 1 << (k - 1) MB. This is used for both the hash and the
     * tablebase cache spinners.
     */
    private static final String hashLabels[] = {
        "-", "1MB", "2MB", "4MB", "8MB", "16MB", "32MB", "64MB", "128MB", "256MB", 
        "512MB", "1024MB", "2048MB", "4096MB", "8192MB"
    };
    private static final String eloLabels[] = {
        "-", "1200 ELO", "1300 ELO", "1400 ELO", "1500 ELO", "1600 ELO", "1700 ELO", "1800 ELO", "1900 ELO", "2000 ELO", 
        "2100 ELO", "2200 ELO", "2300 ELO", "2400 ELO", "2500 ELO"
    };
    private static final String cpuLabels[] = {
        "-", "1 CPU", "2 CPUs", "3 CPUs", "4 CPUs", "5 CPUs", "6 CPUs", "7 CPUs", "8 CPUs", "9 CPUs", 
        "10 CPUs", "16 CPUs", "32 CPUs", "64 CPUs", "128 CPUs"
    };
    /**
     * Parallel to cpuLabels: the entry at a position is the thread count that label shows, with 0
     * for "-".
     */
    private static final int cpuCounts[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 16, 32, 64, 128
    };
    /**
     * Indexed by tablebaseType, in the same order as tablebasePaths.
     */
    private static final String tablebaseNames[] = {
        "-", "Nalimov", "Gaviota", "Scorpio", "RobboBases", "Syzygy"
    };
    /**
     * Default folder for each tablebase type, indexed by tablebaseType. Entry 0 belongs to "no
     * tablebase" and is never shown.
     */
    @SuppressLint("SdCardPath")
    public static final String tablebasePaths[] = {
        "", "/sdcard/tb/", "/sdcard/gtb/", "/sdcard/egbb/", "/sdcard/robbo/", "/sdcard/syzygy/"
    };
    private Context context;
    private UciEngine engine;
    private String title;
    /**
     * The min/max pairs only decide which spinner rows are enabled. The values between them hold
     * the current choice, with 0 meaning unset.
     */
    private int minHash;
    private int hashSize;
    private int maxHash;
    private int minTablebaseCache;
    private int tablebaseCache;
    private int maxTablebaseCache;
    private int minElo;
    private int elo;
    private int maxElo;
    private int minCpus;
    private int cpus;
    private int maxCpus;
    private int cpuOptionStyle;
    private int minTablebase;
    private int tablebaseType;
    private int maxTablebase;
    private int gaviotaOptionStyle;
    private int bookOptionStyle;
    private String bookPath;
}
