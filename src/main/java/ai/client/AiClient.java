package ai.client;

import ai.client.migrate.CalculateStructBrackets;
import ai.client.migrate.ClusterRankInit;
import ai.client.migrate.HashDataInit;
import ai.client.migrate.MigrateBitmapGroup;
import ai.client.migrate.MigrateRelation;
import ai.client.migrate.MigrateSubIndex;
import ai.client.migrate.MigrateUnihashPlaintext;
import ai.client.migrate.MigrateWildcard;
import ai.client.migrate.PoolProcessClient;
import ai.client.migrate.RecomputeUnihash;
import ai.client.migrate.RelationSheetInitTS;
import ai.client.migrate.UniDictCommentUpdate;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Command-line entry point that reads a command word and a subcommand. It hands the remaining
 * arguments to a learning, calculation, initialisation or migration task's main method, or, for
 * clean, asks the remote service to run a cleanup. Each branch checks the argument count first and
 * prints the usage prompt and returns when too few are given, and an unknown word prints the
 * invalid-command message. Tasks differ in what they receive (the whole array, a slice or a single
 * value), so a change to a task's argument layout must be matched here.
 */
public class AiClient {
	/**
	 * One shared service caller, created when the class loads, serves every service-backed clean
	 * subcommand.
	 */
	private static AiServiceCall call = new AiServiceCall();
	
	static String COMMAND_PROMPT = "Please specify command and parameter!";
	static String COMMAND_PROMPT_INVALID = "Invalid command or parameter!";
	static String COMMAND_RESULT_SUCCESS = "Command executed successfully";
	static String COMMAND_RESULT_FAIL = "Command failed";
    public static void main(String[] args) throws IOException {
        // With no arguments there is no command to dispatch, so only the prompt is printed.
        if(args.length==0){
            System.out.println(COMMAND_PROMPT);
            return;
        }
        String cmd = args[0];
        // Top-level command words and clean subcommands are matched case-sensitively, while init
        // and migrate subcommands ignore case.
        if(cmd.equals("clean")) {
            clean(args);
        }else if(cmd.equals("calculate")){
            calculate(args);
        }else if(cmd.equals("init")){
            init(args);
        }else if(cmd.equals("migrate")){
            migrate(args);
        }else if(cmd.equals("learn")){
            learn(args);
        }else {
            System.out.println(COMMAND_PROMPT_INVALID);
        }
    }
    
    /**
     * learn samples
     * @param args
     */
    private static void learn(String[] args) {
        if(args.length<2){
            System.out.println(COMMAND_PROMPT);
            return;
        }
        // args[1] and the arguments after it (e.g. the category of startMatrix) are forwarded.
        String[] params = java.util.Arrays.copyOfRange(args, 1, args.length);
        PoolProcessClient.main(params);
    }
    
    /**
     * calcualate data
     * @param args
     */
    private static void calculate(String[] args) {
        if(args.length<2){
            System.out.println(COMMAND_PROMPT);
            return;
        }
        
        // Only args[1] is passed on; any further arguments are dropped.
        String[] params = { args[1] };
        CalculateStructBrackets.main(params);
    }
    
    /**
     * init data
     * @param args
     */
    private static void init(String[] args) {
        if(args.length<2){
            System.out.println(COMMAND_PROMPT);
            return;
        }
        String subCommand = args[1];
        if(subCommand.equalsIgnoreCase("rank")){
            if(args.length<3){
                System.out.println(COMMAND_PROMPT);
                return;
            }
            // rank, like tsheet, needs a third argument and passes just that one value.
            String[] params = { args[2] };
            ClusterRankInit.main(params);
        }else if(subCommand.equalsIgnoreCase("hash")){
        	if(args.length<3){
                System.out.println(COMMAND_PROMPT);
                return;
            }
            // hash checks for three arguments but passes the whole array, so HashDataInit sees
            // "init" and "hash" at positions 0 and 1.
            HashDataInit.main(args);
        }else if(subCommand.equalsIgnoreCase("tsheet")){
            if(args.length<3){
                System.out.println(COMMAND_PROMPT);
                return;
            }
            String[] params = { args[2] };
            RelationSheetInitTS.main(params);
        }else if(subCommand.equalsIgnoreCase("comment")){
            // comment has no length check and receives the full array unchanged.
            UniDictCommentUpdate.main(args);
        }else{
            System.out.println(COMMAND_PROMPT_INVALID);
        }
    }
    
    /**
     * migrate data
     * @param args
     * @throws IOException 
     */
    private static void migrate(String[] args) throws IOException {
        if(args.length<2){
            System.out.println(COMMAND_PROMPT);
            return;
        }
        String subCommand = args[1];
        // Every migrate task receives the full args array, starting with "migrate" and the
        // subcommand, except subindex, which reads its three arguments from position 0.
        if(subCommand.equalsIgnoreCase("relation")){
            MigrateRelation.main(args);
        }else if(subCommand.equalsIgnoreCase("bitmap")){
            MigrateBitmapGroup.main(args);
        }else if(subCommand.equalsIgnoreCase("wildcard")){
            MigrateWildcard.main(args);
        }else if(subCommand.equalsIgnoreCase("unihash")){
            MigrateUnihashPlaintext.main(args);
        }else if(subCommand.equalsIgnoreCase("subindex")){
            // For example, "migrate subindex a b c" passes {a, b, c}.
            MigrateSubIndex.main(java.util.Arrays.copyOfRange(args, 2, args.length));
        }else{
            System.out.println(COMMAND_PROMPT_INVALID);
        }
    }
    
    /**
     * remove invalid data through the service
     * @param args
     */
    private static void clean(String[] args) {
        if(args.length<2){
            System.out.println(COMMAND_PROMPT);
            return;
        }
        String subCommand = args[1];
        if(subCommand.equals("missed")) {
            // The named service method runs at the address in AiServiceInfo.GWSUniUrl, and the
            // first element of its reply is read as a count.
            String[] result = call.callWS(AiServiceInfo.GWSUniUrl, "cleanVertexMissed");
            // Success is printed only for a positive count. Zero prints nothing, and a non-numeric
            // first element makes parseInt throw NumberFormatException.
            if(Integer.parseInt(result[0])>0) {
            	System.out.println(COMMAND_RESULT_SUCCESS);
            }
            
        }else if(subCommand.equals("duplicated")){
        	// duplicated, broken, struct and qa follow the same pattern, each with its own service
        	// method name.
        	String[] result = call.callWS(AiServiceInfo.GWSUniUrl, "cleanVertexDuplicated");
        	if(Integer.parseInt(result[0])>0) {
            	System.out.println(COMMAND_RESULT_SUCCESS);
            }
        }else if(subCommand.equals("broken")){
        	String[] result = call.callWS(AiServiceInfo.GWSUniUrl, "cleanVertexBroken");
        	if(Integer.parseInt(result[0])>0) {
            	System.out.println(COMMAND_RESULT_SUCCESS);
            }
        }else if(subCommand.equals("struct")){
        	String[] result = call.callWS(AiServiceInfo.GWSUniUrl, "cleanStructInvalid");
        	if(Integer.parseInt(result[0])>0) {
            	System.out.println(COMMAND_RESULT_SUCCESS);
            }
        }else if(subCommand.equals("qa")) {
        	String[] result = call.callWS(AiServiceInfo.GWSUniUrl, "cleanQaIndex");
        	if(Integer.parseInt(result[0])>0) {
            	System.out.println(COMMAND_RESULT_SUCCESS);
            }
        }else if(subCommand.equals("badNodes")){
        	// RecomputeUnihash gets the arguments after the subcommand (the limit first), and its
        	// interrupt and execution failures are printed, not rethrown.
        	try {
				RecomputeUnihash.main(java.util.Arrays.copyOfRange(args, 2, args.length));
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
        }else{
            System.out.println(COMMAND_PROMPT_INVALID);
        }
    }
    
}
