// Marks the classes that take part in the battles.
interface BattleHandler {
}
