package com.telrelia.readerconfig;

import com.telrelia.readerconfig.ui.SaveReaderWorker;
import com.telrelia.readerconfig.ui.WizardFrame;
import com.telrelia.readerconfig.ui.WizardPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import standin.ReaderStandIn;

/** Starts the reader stand-in and the wizard, and finds, reads and presses what the wizard shows. */
public class Harness
{
    public static final String KEYSTORE = "standin.p12";

    /** Starts the stand-in on loopback with HTTPS; the tests run in target/, where the keystore is made. */
    public static ReaderStandIn standIn(String... options) throws Exception
    {
        if (!new File(KEYSTORE).exists()) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit", "-alias", "standin", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        List<String> args = new ArrayList<String>(List.of("--keystore", KEYSTORE, "--storepass", "changeit"));
        args.addAll(List.of(options));
        return ReaderStandIn.start(args.toArray(new String[0]));
    }

    /** Puts the test firmware zip where the program looks for it. */
    public static void firmwareZip() throws Exception
    {
        try (InputStream in = Harness.class.getResourceAsStream("/firmware.zip")) {
            Files.copy(in, new File("firmware.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static WizardFrame wizard() throws Exception
    {
        return onEdt(() -> {
            WizardFrame frame = new WizardFrame();
            frame.setVisible(true);
            return frame;
        });
    }

    public static <T> T onEdt(Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void run(Runnable action) throws Exception
    {
        onEdt(() -> { action.run(); return null; });
    }

    /** Selects the tab with that title, in whichever showing tabbed pane has it, once it shows. */
    public static void tab(WizardFrame frame, String title) throws Exception
    {
        JTabbedPane tabs = onEdt(() -> find(frame, JTabbedPane.class, t -> t.indexOfTab(title) != -1));
        run(() -> {
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            frame.validate();
        });
        waitFor("the " + title + " tab", 5, () -> tabs.getSelectedComponent().isShowing());
    }

    /** Leaves the wizard's pages, so their timers stop, and closes it. */
    public static void close(WizardFrame frame) throws Exception
    {
        run(() -> {
            for (Component page : ((Container)frame.getContentPane().getComponent(1)).getComponents()) {
                ((WizardPanel)page).exitingPanel();
            }
            frame.dispose();
        });
    }

    /** Presses the button later on the event thread, since what it opens may wait for an answer. */
    public static void click(Container root, String text)
    {
        SwingUtilities.invokeLater(() -> button(root, text).doClick());
    }

    /** Waits up to seconds for the condition, checked on the event thread. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                JDialog dialog = onEdt(() -> openDialog());
                throw new AssertionError("Timed out waiting for " + what + (dialog == null ? ""
                    : "; the dialog says: " + onEdt(() -> find(dialog, JOptionPane.class, p -> true).getMessage())));
            }
            Thread.sleep(100);
        }
    }

    /** The showing components of type under root that pass the test, in tree order. */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test)
    {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container)c, type, test));
            }
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
    {
        List<T> found = all(root, type, test);
        if (found.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " found");
        }
        return found.get(0);
    }

    /** The showing button with that text. */
    public static AbstractButton button(Container root, String text)
    {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The component laid out in the same row right of the label with that text. */
    public static <T extends Component> T field(Container root, String label, Class<T> type)
    {
        root.validate();
        JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
        return find(l.getParent(), type, c -> Math.abs(c.getY() - l.getY()) < l.getHeight() && c.getX() > l.getX());
    }

    /** Waits for a message dialog, returns its text and presses its first button. */
    public static String answerDialog(int seconds) throws Exception
    {
        return answerDialog(seconds, null);
    }

    /** Waits for a message dialog, returns its text and presses the button with that text (null: the first). */
    public static String answerDialog(int seconds, String button) throws Exception
    {
        waitFor("a dialog", seconds, () -> openDialog() != null);
        return onEdt(() -> {
            JDialog dialog = openDialog();
            String text = String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
            find(dialog, JButton.class, b -> button == null || button.equals(b.getText())).doClick();
            return text;
        });
    }

    /** The text of every entry in the combo box. */
    public static Set<String> listed(JComboBox box)
    {
        Set<String> entries = new HashSet<String>();
        for (int i = 0; i < box.getItemCount(); i++) {
            entries.add(box.getItemAt(i).toString());
        }
        return entries;
    }

    /** Picks the version on the Firmware tab, presses Update firmware and answers Yes. */
    public static void updateFirmware(WizardFrame frame, String version) throws Exception
    {
        tab(frame, "Firmware");
        run(() -> field(frame, "Available firmware:", JComboBox.class).setSelectedItem(version));
        click(frame, "Update firmware");
        answerDialog(5, "Yes");
    }

    /**
     * Once the page shows that it waits for the upgraded reader to restart (230 s for an M250),
     * cuts that wait short, so the save reports its outcome at once.
     */
    public static void endRestartWait(WizardFrame frame) throws Exception
    {
        waitFor("the restart wait", 60, () -> !all(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Waiting for")).isEmpty());
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().equals(SaveReaderWorker.class.getName()))) {
                t.getKey().interrupt();
            }
        }
    }

    /** The showing dialog that holds a message, if any. */
    public static JDialog openDialog()
    {
        return showingDialog(d -> !all(d, JOptionPane.class, p -> true).isEmpty());
    }

    /** Waits for the dialog whose title starts with title. */
    public static JDialog dialog(String title) throws Exception
    {
        waitFor(title, 10, () -> showingDialog(d -> d.getTitle().startsWith(title)) != null);
        return onEdt(() -> showingDialog(d -> d.getTitle().startsWith(title)));
    }

    private static JDialog showingDialog(Predicate<JDialog> test)
    {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && test.test((JDialog)w)) {
                return (JDialog)w;
            }
        }
        return null;
    }
}
