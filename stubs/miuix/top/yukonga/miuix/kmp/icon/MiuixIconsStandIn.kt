// A stand-in for the Miuix library (top.yukonga.miuix.kmp), which no registry here serves;
// written from the project's calls. The icon set's namespace.
package top.yukonga.miuix.kmp.icon

object MiuixIcons {
    object Basic
}
