package com.mirirel.ant.funnel.lib;

import com.mirirel.ant.funnel.Constants;
import com.mirirel.ant.funnel.core.CompileBase;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Compile a project as a library.
 *
 * <pre> name="javaversion" The version of Java source and target files.
 *   type="String"
 *   use="optional"
 */
public class LibCompile extends CompileBase {

  /**
   * Libraries are always compiled into the "classes" folder.
   */
  @Override
  public void execute() throws BuildException {
    // Compile the project
    File bin = new File(Constants.BIN);
    doCompile(bin);
  }

}
