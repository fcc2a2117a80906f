/*
 * Turns command-line arguments into an UploadDistributionOptions using Apache Commons CLI. Each
 * parseOptions call creates a fresh Cli, whose constructor registers every long option. parse()
 * applies those options and handles --help, then parseOptions copies each option present into the
 * options builder. Paired inline and file options (release notes, testers, groups) are passed to
 * the builder together, with null for whichever one is absent, so the builder's setter chooses
 * between them.
 */
package com.google.firebase.appdistribution.gradle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Cli {
  private final CommandLineParser parser;
  private final Options options;

  /**
   * Each name serves as both the long flag (for example --appId) and the argument name shown in
   * help output.
   */
  static final String OPT_DISTRIBUTION_FILE = "distributionFile";
  static final String OPT_SERVICE_ACCOUNT_CREDENTIALS_FILE = "serviceAccountCredentialsFile";
  static final String OPT_RELEASE_NOTES = "releaseNotes";
  static final String OPT_RELEASE_NOTES_FILE = "releaseNotesFile";
  static final String OPT_TESTERS = "testers";
  static final String OPT_TESTERS_FILE = "testersFile";
  static final String OPT_GROUPS = "groups";
  static final String OPT_GROUPS_FILE = "groupsFile";
  static final String OPT_APP_ID = "appId";
  static final String OPT_HELP = "help";
  static final String OPT_DEBUG = "debug";

  /**
   * Only parseOptions creates instances, so every parse gets its own parser and option set.
   */
  private Cli() {
    this.parser = new DefaultParser();
    this.options = new Options();

    // Options built with hasArg take exactly one value, for example --distributionFile app.apk.
    options.addOption(
        Option.builder()
            .argName(OPT_DISTRIBUTION_FILE)
            .longOpt(OPT_DISTRIBUTION_FILE)
            .hasArg()
            .desc("Filepath to the apk to distribute.")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_SERVICE_ACCOUNT_CREDENTIALS_FILE)
            .longOpt(OPT_SERVICE_ACCOUNT_CREDENTIALS_FILE)
            .hasArg()
            .desc("Filepath to the service account key JSON file.")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_RELEASE_NOTES)
            .longOpt(OPT_RELEASE_NOTES)
            .hasArg()
            .desc("Release notes to include with this distribution")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_RELEASE_NOTES_FILE)
            .longOpt(OPT_RELEASE_NOTES_FILE)
            .hasArg()
            .desc("Path to file with release notes to include with this distribution")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_TESTERS)
            .longOpt(OPT_TESTERS)
            .hasArg()
            .desc("A comma separated list of tester emails to distribute to")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_TESTERS_FILE)
            .longOpt(OPT_TESTERS_FILE)
            .hasArg()
            .desc("Path to file with a comma separated list of tester emails to distribute to")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_GROUPS)
            .longOpt(OPT_GROUPS)
            .hasArg()
            .desc("A comma separated list of group aliases to distribute to")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_GROUPS_FILE)
            .longOpt(OPT_GROUPS_FILE)
            .hasArg()
            .desc("Path to file with a comma separated list of group aliases to distribute to")
            .build());
    options.addOption(
        Option.builder()
            .argName(OPT_APP_ID)
            .longOpt(OPT_APP_ID)
            .hasArg()
            .desc("App id for your Firebase app")
            .build());
    // No hasArg: --debug is a boolean switch whose presence is read with hasOption.
    options.addOption(
        Option.builder()
            .argName(OPT_DEBUG)
            .longOpt(OPT_DEBUG)
            .desc("Output debug information.")
            .build());
    options.addOption(
        Option.builder().argName(OPT_HELP).longOpt(OPT_HELP).desc("Prints this message").build());
  }

  /**
   * Returns the parsed arguments. On --help it instead prints 120-column usage titled "Main" and
   * exits the JVM with status 0, so callers never receive a help request. Parse failures, such as
   * an unknown option or a missing value, become IllegalArgumentException with the ParseException
   * kept as the cause.
   */
  private CommandLine parse(String... args) {
    try {
      CommandLine cl = parser.parse(options, args);
      if (cl.hasOption(OPT_HELP)) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);
        formatter.printHelp("Main", options);
        System.exit(0);
      }
      return cl;
    } catch (ParseException e) {
      throw new IllegalArgumentException("Invalid command line arguments", e);
    }
  }

  /**
   * Only options that were supplied reach the builder, so unset ones keep the builder's defaults.
   * The debug setting is always passed, and is false when the flag is absent.
   */
  public static UploadDistributionOptions parseOptions(String... args) {
    CommandLine cl = new Cli().parse(args);
    UploadDistributionOptions.Builder cliOptions = UploadDistributionOptions.newBuilder();
    if (cl.hasOption(OPT_DISTRIBUTION_FILE)) {
      cliOptions.setDistributionFile(cl.getOptionValue(OPT_DISTRIBUTION_FILE));
    }
    if (cl.hasOption(OPT_SERVICE_ACCOUNT_CREDENTIALS_FILE)) {
      cliOptions.setServiceCredentialsFile(cl.getOptionValue(OPT_SERVICE_ACCOUNT_CREDENTIALS_FILE));
    }
    // Either flag triggers the call, and getOptionValue yields null for the missing one. For
    // example, "--releaseNotesFile notes.txt" alone results in setReleaseNotes(null, "notes.txt").
    if (cl.hasOption(OPT_RELEASE_NOTES_FILE) || cl.hasOption(OPT_RELEASE_NOTES)) {
      cliOptions.setReleaseNotes(
          cl.getOptionValue(OPT_RELEASE_NOTES), cl.getOptionValue(OPT_RELEASE_NOTES_FILE));
    }
    if (cl.hasOption(OPT_TESTERS_FILE) || cl.hasOption(OPT_TESTERS)) {
      cliOptions.setTesters(cl.getOptionValue(OPT_TESTERS), cl.getOptionValue(OPT_TESTERS_FILE));
    }
    if (cl.hasOption(OPT_GROUPS_FILE) || cl.hasOption(OPT_GROUPS)) {
      cliOptions.setGroups(cl.getOptionValue(OPT_GROUPS), cl.getOptionValue(OPT_GROUPS_FILE));
    }
    if (cl.hasOption(OPT_APP_ID)) {
      cliOptions.setAppId(cl.getOptionValue(OPT_APP_ID));
    }
    cliOptions.setDebug(cl.hasOption(OPT_DEBUG));
    return cliOptions.build();
  }
}
